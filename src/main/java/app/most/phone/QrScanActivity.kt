/*
 * Shows a camera view that decodes only QR codes and returns the first text that HostQr accepts as
 * the "code" extra with RESULT_OK. Every failure goes through fail, which returns RESULT_CANCELED
 * with an "error" extra holding a message for the user. The finished flag is shared by the decode
 * callback, onResume and fail, so only one result is ever set. The scanner is created only after
 * the camera permission check passes, and onResume and onPause start and stop its camera.
 */
package app.most.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.Button
import android.widget.LinearLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

class QrScanActivity : Activity() {
    private var scanner: DecoratedBarcodeView? = null
    /**
     * Once true, later decodes, camera errors, resumes and fail calls do nothing.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(FLAG_KEEP_SCREEN_ON)
        // Without permission, scanner stays null, so onResume never touches the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("Для сканирования QR разрешите H2·VPN доступ к камере.")
            return
        }
        try {
            val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(16, 25, 35)) }
            scanner = DecoratedBarcodeView(this).apply {
                setStatusText("Наведите камеру на текущий QR-код в программе H2·VPN на компьютере")
                barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
                barcodeView.addStateListener(object : CameraPreview.StateListener {
                    override fun previewSized() = Unit
                    override fun previewStarted() = Unit
                    override fun previewStopped() = Unit
                    override fun cameraError(error: Exception) = fail("Камера недоступна. Проверьте разрешение камеры для H2·VPN, доступ к камере в шторке телефона и закройте другие приложения, использующие камеру.")
                    override fun cameraClosed() = Unit
                })
            }
            // A height of 0 with weight 1 gives the scanner all the space above the button.
            root.addView(scanner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            val cancel = Button(this).apply { text = "Назад"; onAction { finish() } }
            root.addView(cancel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            setContentView(root)
            // Decoding is continuous, so this callback can fire many times until a code is
            // accepted.
            scanner!!.decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    if (finished) return
                    try {
                        // finished is set only after HostQr parses the text. If HostQr throws
                        // IllegalArgumentException, its message becomes the status text and
                        // scanning goes on.
                        val host = HostQr(result.text)
                        finished = true
                        setResult(RESULT_OK, Intent().putExtra("code", host.code))
                        finish()
                    } catch (error: IllegalArgumentException) {
                        scanner?.setStatusText(error.message)
                    }
                }
                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) = Unit
            })
        } catch (_: RuntimeException) {
            // A failure while building the view or starting decoding finishes the activity with an
            // error.
            fail("Не удалось запустить камеру. Проверьте разрешение камеры для H2·VPN или вставьте код подключения вручную.")
        }
    }
    /**
     * Permission is checked again because it can be revoked while the activity is paused.
     */
    override fun onResume() { super.onResume(); if (scanner != null && !finished) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { fail("Доступ к камере отключён. Разрешите его в настройках H2·VPN."); return }
        try { scanner!!.resume() } catch (_: RuntimeException) { fail("Не удалось открыть камеру. Закройте другие приложения с камерой и повторите попытку.") }
    } }
    /**
     * A failing pause is ignored so that super.onPause still runs.
     */
    override fun onPause() { scanner?.let { try { it.pause() } catch (_: RuntimeException) { } }; super.onPause() }
    private fun fail(message: String) { if (!finished) { finished = true; setResult(RESULT_CANCELED, Intent().putExtra("error", message)); finish() } }
}
