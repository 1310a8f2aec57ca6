/*
 * Builds an ArticleCreateViewModel for ViewModelProvider, taking the article and user repositories
 * from SharedModule and creating a new ImagePicker for each instance.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.feature.article.ArticleCreateViewModel

internal class ArticleCreateViewModelFactory(
    private val module: SharedModule
) : ViewModelProvider.Factory {
    /**
     * modelClass is never read, so an ArticleCreateViewModel is returned whatever class is asked
     * for. That is why the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ArticleCreateViewModel(
            repository = module.articleRepository(),
            userRepository = module.userRepository(),
            imagePicker = ImagePicker()
        ) as T
    }
}
