package com.solbevio.meallog.ui.capture

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class CameraUnbindOnDispose(
    private val scope: DisposableEffectScope,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null provider is skipped; errors from unbindAll are swallowed so disposal never
        // throws.
        runCatching { cameraProviderState.value?.unbindAll() }
    }
}
