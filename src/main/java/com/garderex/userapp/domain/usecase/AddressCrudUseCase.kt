/*
 * Wraps the user repository's address calls. Adding and updating first run local checks, so an
 * invalid form returns an ApiResult.Error without any repository call. Those errors carry
 * VALIDATION_ERROR_CODE and report only the first failed check. Listing, region lookup and
 * deletion pass straight through to the repository.
 */
package com.garderex.userapp.domain.usecase

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.repository.UserRepository
import kotlin.Unit
import kotlin.text.Regex

/**
 * Address list/create/update/delete. Create and update validate the [Form] on the client before
 * calling the repository.
 */
class AddressCrudUseCase(private val repository: UserRepository) {

    suspend fun list(): ApiResult<List<Address>> = repository.getAddresses()

    /** Loads the address regions from the repository. */
    suspend fun listRegions(): ApiResult<List<AddressRegion>> = repository.getAddressRegions()

    /** Creates an address; validates [form] first so a bad form never round-trips. */
    suspend fun add(form: Form): ApiResult<Address> {
        // A non-null Error from validate becomes the result of add, so the repository is reached
        // only when validate returns null.
        validate(form)?.let { return it }
        return repository.addAddress(
            recipient = form.recipient,
            phone = form.phone,
            region = form.region,
            cityId = form.cityId,
            detail = form.detail,
            isDefault = form.isDefault,
        )
    }

    /** Updates address [id] with [form]; validates first so a bad form never round-trips. */
    suspend fun update(id: Long, form: Form): ApiResult<Address> {
        // Only the form is checked here; id goes to the repository unchecked.
        validate(form)?.let { return it }
        return repository.updateAddress(
            id = id,
            recipient = form.recipient,
            phone = form.phone,
            region = form.region,
            cityId = form.cityId,
            detail = form.detail,
            isDefault = form.isDefault,
        )
    }

    /**
     * Deletion runs no local check, so any id reaches the repository.
     */
    suspend fun delete(id: Long): ApiResult<Unit> = repository.deleteAddress(id)

    /**
     * Checks run in a fixed order: recipient, phone, region, detail. For example, a blank
     * recipient with a bad phone yields only the recipient error. isBlank also rejects strings
     * that hold only whitespace.
     */
    private fun validate(form: Form): ApiResult.Error? {
        if (form.recipient.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "收件人不能为空")
        }
        // matches needs the whole string to fit, so "12345678901" passes. A 10-digit value, a
        // "+86" prefix or surrounding spaces fail, because nothing is trimmed.
        if (!PHONE_REGEX.matches(form.phone)) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "手机号格式不正确，应为 11 位手机号")
        }
        if (form.region.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "所在地区不能为空")
        }
        if (form.detail.isBlank()) {
            return ApiResult.Error(VALIDATION_ERROR_CODE, "详细地址不能为空")
        }
        // Null means every check passed.
        return null
    }

    companion object {
        /** Sentinel code used for client-side validation rejections (no network round-trip). */
        const val VALIDATION_ERROR_CODE = -1

        // Phones are exactly 11 digits starting with 1.
        val PHONE_REGEX = Regex("^1\\d{10}$")
    }

    /**
     * The address-form payload, validated by the use case and then forwarded to the repository.
     */
    data class Form(
        val recipient: String,
        val phone: String,
        val region: String,
        val detail: String,
        val isDefault: Boolean = false,
        val cityId: Long? = null,
    )
}
