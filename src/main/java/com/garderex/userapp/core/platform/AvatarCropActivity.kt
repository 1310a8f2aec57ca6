/*
 * A uCrop crop screen that adds a counter-clockwise rotate button and pins the crop action as a
 * labelled save button. onCreateOptionsMenu adds the rotate item under a generated id.
 * onPrepareOptionsMenu shows it only while the save item is visible. onOptionsItemSelected handles
 * only that id and passes everything else to UCropActivity.
 */
package com.garderex.userapp.core.platform

import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.yalantis.ucrop.R
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView

class AvatarCropActivity : UCropActivity() {
    /**
     * Generated at runtime so it cannot clash with ids defined in resources.
     */
    private val rotateMenuId = View.generateViewId()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val handled = super.onCreateOptionsMenu(menu)
        menu.add(Menu.NONE, rotateMenuId, Menu.NONE, "逆时针旋转90度").apply {
            icon = CounterClockwiseCropIcon(resources.displayMetrics.density)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.findItem(R.id.menu_crop).apply {
            title = "保存"
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return handled
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val handled = super.onPrepareOptionsMenu(menu)
        // The rotate action is only offered while the save action is shown.
        val saveVisible = menu.findItem(R.id.menu_crop)?.isVisible == true
        menu.findItem(rotateMenuId)?.apply {
            isVisible = saveVisible
            isEnabled = saveVisible
        }
        return handled
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != rotateMenuId) return super.onOptionsItemSelected(item)
        requireViewById<UCropView>(R.id.ucrop).cropImageView.run {
            // Pending animations are cancelled before rotating, and afterwards the image is
            // refitted to cover the crop frame without animating.
            cancelAllAnimations()
            postRotate(-90f)
            setImageToWrapCropBounds(false)
        }
        return true
    }
}
