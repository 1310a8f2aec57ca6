/*
 * Immutable snapshot of the publish/edit form: text, chosen images, upload progress as
 * uploadCompleted out of uploadTotal, and a submitting flag. A non-null editId marks edit mode.
 */
package com.garderex.userapp.feature.article

import com.garderex.userapp.core.mvi.UiState

/**
 * 图文发布/编辑 State。
 *
 * [editId] 为 null 表示新建模式，非空表示编辑模式。
 */
data class ArticleCreateState(
    val title: String = "",
    val content: String = "",
    val images: List<ArticleImage> = emptyList(),
    /** 上传中标记 */
    val uploading: Boolean = false,
    /** 已上传成功的图片数 */
    val uploadCompleted: Int = 0,
    /** 待上传总数 */
    val uploadTotal: Int = 0,
    /** 提交中标记 */
    val submitting: Boolean = false,
    /** 编辑模式下的图文 id；非空表示 edit 模式 */
    val editId: Long? = null,
) : UiState {
    /**
     * The limits are body getters rather than constructor fields, so copy() cannot change them and
     * equals ignores them.
     */
    val titleMaxLength: Int get() = 20
    val contentMaxLength: Int get() = 150
    val imageMaxCount: Int get() = 8
}

/** 一张已上传的图片，[url] 为上传接口返回的地址。 */
data class ArticleImage(val url: String)
