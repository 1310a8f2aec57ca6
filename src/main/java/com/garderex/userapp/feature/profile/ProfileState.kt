/*
 * Holds the profile screen's state as one immutable value: the user, their addresses and regions,
 * separate loading flags per operation, avatar preview and pending upload details, and an error.
 */
package com.garderex.userapp.feature.profile

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.model.User

/**
 * Every field has a default, so ProfileState() is the empty, idle starting state, and later states
 * can be derived with copy.
 */
data class ProfileState(
  val user: User? = null,
  val addresses: List<Address> = emptyList(),
  val addressRegions: List<AddressRegion> = emptyList(),
  val areAddressRegionsLoading: Boolean = false,
  val isLoading: Boolean = false,
  val isRefreshingAddresses: Boolean = false,
  val isAvatarUploading: Boolean = false,
  val pendingAvatarBytes: ByteArray? = null,
  val avatarPreviewUrl: String? = null,
  val pendingAvatarUrl: String? = null,
  val pendingAvatarSizeBytes: Long? = null,
  val pendingAvatarName: String? = null,
  val errorMessage: String? = null,
) : UiState
