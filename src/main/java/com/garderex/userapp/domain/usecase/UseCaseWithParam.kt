/*
 * A suspending use case taking one input, called like a function.
 */
package com.garderex.userapp.domain.usecase

/**
 * 用例基类：带入参。
 */
interface UseCaseWithParam<in P, out R> {
    suspend operator fun invoke(param: P): R
}
