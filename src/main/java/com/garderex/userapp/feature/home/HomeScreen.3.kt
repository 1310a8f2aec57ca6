/*
 * Drives the home screen's lazy list and its scroll-to-top when overview mode is picked.
 * homeListContent hosts a LazyColumn whose content lambda is remembered against all of its inputs
 * and hands item building to buildHomeList. onOverviewSelected keeps one scroll job in a shared
 * MutableState<Job?>. It reads that job through currentJob, cancels it, and stores the newly
 * launched job through setCurrentJob.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.ui.theme.AppSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Yields the stored scroll job, or null when none has been stored yet.
 */
private fun currentJob(state: MutableState<Job?>): Job? {
    return state.value
}

// In overview mode, any running scroll job is cancelled and a new one is started.
private fun onOverviewSelected(
    mode: HomeContentMode,
    scope: CoroutineScope,
    scrollToTopJob: MutableState<Job?>,
    listState: LazyListState,
    serviceCardOffset: State<*>
) {
    // Any other mode returns at once, leaving a running job untouched and launching nothing.
    if (mode != HomeContentMode.OVERVIEW) {
        return
    }
    // Cancelling first keeps two scrolls from driving listState at once, and the safe call skips
    // this when no job exists.
    currentJob(scrollToTopJob)?.cancel()
    // Storing the new job lets the next overview selection cancel it.
    setCurrentJob(
        state = scrollToTopJob,
        job = scope.launch(block = scrollServiceCardToTop(
            listState = listState,
            serviceCardOffset = serviceCardOffset
        ))
    )
}

@Composable
private fun BoxWithConstraintsScope.homeListContent(
    listState: LazyListState,
    function: (Any?, Any?) -> Any?,
    function1: () -> Any?,
    function2: () -> Any?,
    function3: (Any?) -> Any?,
    function4: () -> Any?,
    function5: (Any?) -> Any?,
    function6: (Any?) -> Any?,
    mode: HomeContentMode,
    state1: State<*>,
    model: HomeViewModel,
    actions: HomeUiActions,
    function7: () -> Any?,
    items: List<*>
) {
    // Reading maxHeight here makes it a remember key, so a change in available height rebuilds the
    // list content.
    val maxHeight = this.maxHeight
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = AppSpacing.medium),
        // The list content is rebuilt only when one of its inputs changes.
        content = remember<LazyListScope.() -> Unit>(
            mode,
            state1,
            function,
            function1,
            function2,
            model,
            function3,
            function4,
            actions,
            function7,
            items,
            function5,
            function6,
            maxHeight
        ) {
            {
                // The trailing this passes the LazyListScope that buildHomeList adds items to.
                buildHomeList(
                    mode,
                    items,
                    maxHeight,
                    state1,
                    function,
                    function1,
                    function2,
                    model,
                    function3,
                    function4,
                    actions,
                    function7,
                    function5,
                    function6,
                    this
                )
            }
        }
    )
}
