/*
 * A suspending use case with no input, called like a function.
 */
package com.garderex.userapp.domain.usecase

/**
 * 用例基类：无入参。
 */
interface UseCase<out R> {
    suspend operator fun invoke(): R
}
