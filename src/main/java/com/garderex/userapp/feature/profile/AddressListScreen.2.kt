/*
 * Shows the user's saved delivery addresses from ProfileViewModel state and turns card actions
 * into ProfileEvent messages. AddressListScreen owns the screen-level UI state: which address is
 * being edited, whether the form sheet is open, and which address awaits delete confirmation.
 * AddressManagementContent is a stateless list that only calls the callbacks it is given. The
 * sheet and dialog are declared after the Scaffold, so they appear over the list whenever their
 * state holders become set.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.usecase.AddressCrudUseCase

/**
 * Colour aliases shared by both composables so the spinner, hint text and action buttons use the
 * same theme values.
 */
private val Gold = AppColors.actionGold
private val TextHint = AppColors.textHint

/**
 * In select mode a tap on a card passes that address to onSelect. In both modes edit, delete and
 * set-default are available, and their results come back through the view model's state flow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressListScreen(
    selectMode: Boolean = false,
    onSelect: (Address) -> Unit = {}
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
    // keep talking to the same model and its state.
    val model: ProfileViewModel = viewModel()
    // Reading profileState.value inside the composables below subscribes them, so each new
    // emission recomposes the list, the refresh indicator and the spinner.
    val profileState = model.state.collectAsState()
    // A null value means the form sheet is filled for a new address. onEdit stores the tapped
    // address here so the submit handler sends an update instead.
    var editingAddress: MutableState<Address?> = remember<MutableState<
        Address?
    >>(null) { mutableStateOf<Address?>(null) }
    // The only switch for showing AddressFormSheet. onEdit sets it to true and the sheet's
    // onDismiss sets it back to false.
    var formVisible: MutableState<Boolean> =
        remember { mutableStateOf<Boolean>(false) }
    // A non-null value opens the delete confirmation dialog for that address. Clearing it closes
    // the dialog.
    var addressToDelete: MutableState<Address?> = remember<MutableState<
        Address?
    >>(null) { mutableStateOf<Address?>(null) }

    // The inner padding lambda parameter is ignored, so the refresh box fills the whole Scaffold
    // body.
    Scaffold { _ ->
        val refreshingAddresses: Boolean = profileState.value.isRefreshingAddresses
        // The pull indicator follows isRefreshingAddresses, not isLoading. A pull only sends
        // RefreshAddresses, and the indicator stays visible until the model clears that flag.
        PullToRefreshBox(
            isRefreshing = refreshingAddresses,
            onRefresh = { model.sendEvent(ProfileEvent.RefreshAddresses) },
            modifier = Modifier.fillMaxSize()
        ) {
            val addresses: List<Address> = profileState.value.addresses
            // isLoading is passed through unchanged. The content shows a spinner only if it is
            // true and the list is also empty.
            var loading: Boolean = profileState.value.isLoading
            AddressManagementContent(
                addresses = addresses,
                loading = loading,
                selectMode = selectMode,
                onSelect = onSelect,
                onEdit = { it: Address ->
                    editingAddress.value = it
                    formVisible.value = true
                },
                onDelete = { it: Address ->
                    addressToDelete.value = it
                },
                onSetDefault = { it: Address ->
                    model.sendEvent(
                        ProfileEvent.SetDefaultAddress(it)
                    )
                }
            )
        }
    }

    // Placed outside the Scaffold, so the sheet is composed on top of the list rather than inside
    // the pull-to-refresh area.
    if (formVisible.value) {
        AddressFormSheet(
            address = editingAddress.value,
            onDismiss = { formVisible.value = false },
            onSubmit = { form: AddressCrudUseCase.Form ->
                // 无正在编辑的地址时新增，否则更新该地址
                val address: Address? = editingAddress.value
                if (address == null) {
                    model.sendEvent(ProfileEvent.AddAddress(form))
                } else {
                    // The id is read from the address held at submit time, so the update targets
                    // the address that was opened for editing.
                    model.sendEvent(ProfileEvent.UpdateAddress(address.id, form))
                }
            }
        )
    }

    // Copying the state into a local val gives a smart-cast non-null value. It also pins the
    // confirm lambda to this address, even after the state is cleared just before the event is
    // sent.
    val deleting: Address? = addressToDelete.value
    if (deleting != null) {
        // Dismissing by tapping outside only clears addressToDelete. DeleteAddress is sent only
        // from the confirm button, which first clears the state so the dialog closes.
        AlertDialog(
            onDismissRequest = { addressToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    addressToDelete.value = null
                    model.sendEvent(ProfileEvent.DeleteAddress(deleting.id))
                }) {
                    Text(
                        text = "删除",
                        style = AppTypography.caption,
                        color = Error
                    )
                }
            }
        )
    }
}

/** 地址列表内容 */

@Composable
fun AddressManagementContent(
    addresses: List<Address>,
    loading: Boolean,
    selectMode: Boolean,
    onSelect: (Address) -> Unit,
    onEdit: (Address) -> Unit,
    onDelete: (Address) -> Unit,
    onSetDefault: (Address) -> Unit
) {
    // Three cases, chosen in order: loading with no data shows a spinner, for example on first
    // open. An empty list that is not loading shows the empty-address hint. Otherwise the list is
    // drawn, even while loading, so a reload never blanks existing cards.
    if (loading && addresses.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(color = Gold) }
    } else if (addresses.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无收货地址",
                style = AppTypography.body,
                color = TextHint
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal
            ),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large)
        ) {
            // Items are keyed by address id, so Compose keeps each card's identity when the list
            // is reordered or changes. Ids must be unique within the list, because LazyColumn
            // rejects duplicate keys.
            items(
                count = addresses.size,
                key = { index: Int -> addresses.get(index).id }
            ) { index: Int ->
                val addr: Address = addresses.get(index)
                // Outside select mode the card itself gets no click handler. Its edit, set-default
                // and delete buttons still work in both modes.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (selectMode) Modifier.clickable {
                                onSelect(
                                    addr
                                )
                            } else Modifier
                        ),
                    colors = CardDefaults.cardColors(containerColor = White)
                ) {
                    Column(modifier = Modifier.padding(all = AppSpacing.extraLarge)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = addr.name,
                                style = AppTypography.sectionTitle,
                                color = TextPrimary
                            )
                            Spacer(modifier = Modifier.width(width = AppSpacing.medium))
                            Text(
                                text = addr.phone,
                                style = AppTypography.body,
                                color = TextSecondary
                            )
                            // The weighted spacer takes the leftover row width, which pushes the
                            // default badge to the right edge after the name and phone.
                            Spacer(modifier = Modifier.weight(weight = 1f))
                            // Only the default address gets the badge. The same flag hides its
                            // set-default button further down.
                            if (addr.isDefault) {
                                val defaultLabelText: String = "默认"
                                Box(
                                    modifier = Modifier
                                        .clip(shape = RoundedCornerShape(4.dp))
                                        .background(color = Error)
                                        .padding(horizontal = AppSpacing.medium, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = defaultLabelText,
                                        style = AppTypography.caption,
                                        color = White
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(height = 6.dp))
                        // fullDetail is shown in caption style under the name row, in the
                        // secondary text colour.
                        Text(
                            text = addr.fullDetail,
                            style = AppTypography.caption,
                            color = TextSecondary
                        )
                        Spacer(modifier = Modifier.height(height = 8.dp))
                        Row {
                            TextButton(onClick = { onEdit(addr) }) {
                                Text(
                                    text = "编辑",
                                    style = AppTypography.caption,
                                    color = Gold
                                )
                            }

                            // The current default has no set-default button, so SetDefaultAddress
                            // is only sent for addresses that are not already default.
                            if (!addr.isDefault) {
                                TextButton(onClick = { onSetDefault(addr) }) {
                                    Text(
                                        text = "设为默认",
                                        style = AppTypography.caption,
                                        color = Gold
                                    )
                                }
                            }
                            // Pushes the delete button to the far right, away from edit and
                            // set-default.
                            Spacer(modifier = Modifier.weight(weight = 1f))
                            // Delete does not remove anything here. It calls onDelete, which on
                            // this screen only stores the address and opens the confirmation
                            // dialog.
                            TextButton(onClick = { onDelete(addr) }) {
                                Text(
                                    text = "删除",
                                    style = AppTypography.caption,
                                    color = Error
                                )
                            }
                        }
                    }
                }
            }
            // contentPadding sets no bottom padding, so this trailing spacer keeps the last card
            // from sitting flush against the screen edge.
            item {
                Spacer(modifier = Modifier.height(height = AppSpacing.extra))
            }
        }
    }
}
