/*
 * Lists three distinct image slots so that code can key images by slot.
 */
package com.garderex.userapp.feature.joinus

enum class MerchantImageSlot {
    ID_FRONT,
    ID_BACK,
    LICENSE
}
