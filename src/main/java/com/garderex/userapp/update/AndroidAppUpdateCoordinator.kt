/*
 * Checks once per coordinator for a newer app version and, when one is due, walks the user through
 * updating it. checkOnce fetches the remote config, asks resolveAppVersionUpdate for a decision
 * and hands it to showUpdateDialog. The dialog either opens a download page in the browser or
 * calls downloadAndInstall. That method queues a DownloadManager job, polls it on IO and returns
 * to Main for install. install checks the install-unknown-apps permission and the APK's signature
 * before launching the system installer. The dialog's buttons are re-enabled or the dialog
 * dismissed through the onFailure and onInstallLaunched callbacks.
 */
package com.garderex.userapp.update

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.FileProvider
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.domain.model.AppVersionUpdateDecision
import com.garderex.userapp.domain.model.AppVersionUpdateMode
import com.garderex.userapp.domain.model.resolveAppVersionUpdate
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidAppUpdateCoordinator(private val activity: Activity) {

	/**
	 * Guards checkOnce so the config request and dialog happen at most once per instance, even
	 * across threads.
	 */
	private val checked = AtomicBoolean(false)

	fun checkOnce(scope: CoroutineScope, api: MiniProgramConfigApi) {
		// compareAndSet lets only the first caller through; a failed config fetch still uses up
		// that one chance.
		if (!checked.compareAndSet(false, true)) return
		scope.launch {
			// Any exception or null config ends the check silently, with no dialog.
			val config = runCatching { api.getConfig() }.getOrNull() ?: return@launch
			val decision = resolveAppVersionUpdate(
				"5.01.15",
				config.version,
				config.miniVersion
			)
			// Showing a dialog on a finishing or destroyed activity would fail, so the check stops
			// here.
			if (!decision.shouldUpdate || activity.isFinishing || activity.isDestroyed) return@launch
			showUpdateDialog(decision, config.androidAddress.orEmpty().trim(), scope)
		}
	}

	private fun showUpdateDialog(
		decision: AppVersionUpdateDecision,
		apkUrl: String,
		scope: CoroutineScope
	) {
		// A REQUIRED update makes the dialog non-cancelable and turns the negative button into a
		// full app exit.
		val required = decision.mode == AppVersionUpdateMode.REQUIRED
		val canDirectDownload = apkUrl.isHttpUrl()
		val defaultMessage = if (required) {
			"当前版本过低，需要升级后才能继续使用。"
		} else {
			"发现新版本，升级后体验更顺畅！"
		}

		val dialog = AlertDialog.Builder(activity)
			.setTitle("版本更新升级")
			.setMessage("5.01.15->${decision.targetVersion}\n\n$defaultMessage")
			.setCancelable(!required)
			.setPositiveButton(if (canDirectDownload) "立即下载" else "立即更新", null)
			.setNegativeButton(if (required) "退出应用" else "下次再说", null)
			.create()

		// Button listeners are attached after show rather than through the builder, so a click
		// does not auto-dismiss the dialog. This lets it stay open to show progress or errors.
		dialog.setOnShowListener {
			val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

			positive.setOnClickListener {
				if (!canDirectDownload) {
					// For a required update the dialog stays up even after the page opens, keeping
					// the app blocked.
					if (openAndroidDownloadPage()) {
						if (!required) dialog.dismiss()
					} else {
						dialog.setMessage("$defaultMessage\n\n跳转失败，请稍后重试。")
					}
					return@setOnClickListener
				}

				// Both buttons are disabled while downloading so a second download cannot be
				// queued; onFailure re-enables them.
				positive.isEnabled = false
				negative.isEnabled = false
				dialog.setMessage("正在下载 ${decision.targetVersion}，请稍候...")
				downloadAndInstall(
					version = decision.targetVersion,
					url = apkUrl,
					scope = scope,
					onFailure = {
						positive.isEnabled = true
						negative.isEnabled = true
						dialog.setMessage("下载失败，请检查网络后重试。")
					},
					onInstallLaunched = {
						positive.isEnabled = true
						negative.isEnabled = true
						if (!required) dialog.dismiss()
					}
				)
			}

			negative.setOnClickListener {
				if (required) {
					activity.finishAffinity()
				} else {
					dialog.dismiss()
				}
			}
		}

		dialog.setCanceledOnTouchOutside(false)
		dialog.show()
	}

	private fun downloadAndInstall(
		version: String,
		url: String,
		scope: CoroutineScope,
		onFailure: () -> Unit,
		onInstallLaunched: () -> Unit
	) {
		val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
		// Replaces every character outside letters, digits, dot, underscore and hyphen, e.g. "2.0
		// beta/1" becomes "2.0_beta_1".
		val safeVersion = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
		val fileName = "shuibei-${safeVersion}.apk"
		// Removes any earlier file with the same name, so the file install later opens by this
		// name comes from this download.
		activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.resolve(fileName)?.delete()

		// A malformed URL or an enqueue error yields null and is reported through onFailure right
		// away.
		val downloadId = runCatching {
			downloadManager.enqueue(
				DownloadManager.Request(Uri.parse(url))
					.setTitle("水贝搬运工 $version")
					.setDescription("正在下载更新")
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationInExternalFilesDir(
						activity,
						Environment.DIRECTORY_DOWNLOADS,
						fileName
					)
			)
		}.getOrNull()

		if (downloadId == null) {
			onFailure()
			return
		}

		// Poll the download status until it either succeeds or fails.
		scope.launch(Dispatchers.IO) {
			// Pending, running and paused states fall through to the delay, so the loop checks
			// every 800 ms until success or failure.
			while (true) {
				val status = runCatching {
					downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
						if (!cursor.moveToFirst()) {
							DownloadManager.STATUS_FAILED
						} else {
							cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
						}
					}
				}.getOrDefault(DownloadManager.STATUS_FAILED)

				when (status) {
					DownloadManager.STATUS_SUCCESSFUL -> {
						// Callbacks touch dialog views, so they are switched to the main thread.
						withContext(Dispatchers.Main) { install(fileName, onFailure, onInstallLaunched) }
						return@launch
					}
					DownloadManager.STATUS_FAILED -> {
						withContext(Dispatchers.Main) { onFailure() }
						return@launch
					}
				}
				delay(800)
			}
		}
	}

	private fun install(fileName: String, onFailure: () -> Unit, onInstallLaunched: () -> Unit) {
		if (activity.isFinishing || activity.isDestroyed) return
		// From Android O, installing an APK needs the per-app unknown-sources permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
			!activity.packageManager.canRequestPackageInstalls()
		) {
			val settings = Intent(
				Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:${activity.packageName}")
			)
			val launched = runCatching { activity.startActivity(settings) }.isSuccess
			if (launched) {
				// The follow-up button calls install again, which re-checks the permission. The
				// flow repeats until the user grants it or opening Settings fails.
				AlertDialog.Builder(activity)
					.setTitle("允许安装应用")
					.setMessage("授权后返回应用，再点击安装更新。")
					.setCancelable(false)
					.setPositiveButton("安装更新") { _, _ ->
						install(fileName, onFailure, onInstallLaunched)
					}
					.show()
			} else {
				onFailure()
			}
			return
		}

		val apk = File(
			activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
			fileName
		)
		// The file is rejected unless it exists and passes isSignedAsInstalledApp.
		if (!apk.isFile || !isSignedAsInstalledApp(apk)) {
			onFailure()
			return
		}

		runCatching {
			// getUriForFile throws if no provider with this authority covers the file; that path
			// reaches onFailure.
			val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
			activity.startActivity(
				Intent(Intent.ACTION_VIEW).apply {
					setDataAndType(uri, "application/vnd.android.package-archive")
					// The read grant lets the installer open the content URI.
					addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
			)
		}.onSuccess {
			onInstallLaunched()
		}.onFailure {
			onFailure()
		}
	}

	@Suppress("DEPRECATION")
	private fun isSignedAsInstalledApp(apk: File): Boolean = runCatching {
		val pm = activity.packageManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
			val archiveInfo = archive?.signingInfo
			val installedSigners = pm.getPackageInfo(
				activity.packageName,
				PackageManager.GET_SIGNING_CERTIFICATES
			).signingInfo?.apkContentsSigners
			if (archive?.packageName != activity.packageName || archiveInfo == null || installedSigners.isNullOrEmpty()) {
				false
			} else {
				// With a single signer, the certificate history is used, so an APK signed with a
				// rotated key still contains the installed signer.
				val archiveSigners = if (archiveInfo.hasMultipleSigners()) {
					archiveInfo.apkContentsSigners
				} else {
					archiveInfo.signingCertificateHistory
				}
				// Every certificate of the installed app must appear among the archive's signers.
				archiveSigners != null && installedSigners.all { it in archiveSigners }
			}
		} else {
			val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
			val archiveSigners = archive?.signatures
			val installedSigners = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures
			// Before P, the archive's signature set must equal the installed set exactly.
			archive?.packageName == activity.packageName &&
				!installedSigners.isNullOrEmpty() &&
				archiveSigners != null &&
				archiveSigners.toSet() == installedSigners.toSet()
		}
	}.getOrDefault(false)

	private fun openAndroidDownloadPage(): Boolean {
		// Reports true only when startActivity did not throw, for example when an activity exists
		// to handle the link.
		return runCatching {
			activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-download.example/d.php")))
		}.isSuccess
	}
}

private const val ANDROID_DOWNLOAD_PAGE = "https://www.download-page.example/d.php"

fun String.isHttpUrl(): Boolean =
    startsWith("https://", ignoreCase = true) ||
        startsWith("http://", ignoreCase = true)
