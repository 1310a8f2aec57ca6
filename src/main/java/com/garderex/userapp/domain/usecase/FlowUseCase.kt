/*
 * Contract for use cases that take one parameter and emit a stream of results.
 */
package com.garderex.userapp.domain.usecase

import kotlinx.coroutines.flow.Flow

interface FlowUseCase<in P, out R> { operator fun invoke(param: P): Flow<R> }
