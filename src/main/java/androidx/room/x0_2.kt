package androidx.room

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.TotalCaptureResult
import android.util.ArrayMap
import android.view.Surface
import androidx.camera.view.PreviewView
import camimpl.UseCaseEntry
import io.nekohasekai.sfa.ui.profile.QRScanActivity
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that carries one of several small tasks; [N] selects the task,
 * [O] and [P] hold its two operands.
 */
class x0_2(
    @JvmField val N: Int,
    @JvmField val O: Any?,
    @JvmField val P: Any?
) : Runnable
{

    // Every listener is told about the same key with false, all while holding the processor's
    // lock.
    private fun a() {
        (this.O as tasks.TaskProcessor).run {
            (this@x0_2.P as support.WorkKey).let { workKey ->
                synchronized(lock) {
                    for (listener in listeners as ArrayList<tasks.ExecutionListener>) {
                        listener.onExecuted(workKey, false)
                    }
                }
            }
        }
    }

    // Builds task 9 with the runnable as O and the serial executor as P, the same order task 0
    // expects.
    constructor(serialExecutor: y0_2, runnable: Runnable) : this(9, runnable, serialExecutor)
    override fun run() {
        when (N) {
            0 -> {
                val runnable = O as Runnable
                val serialExecutor = P as y0_2
                // The finally makes the serial executor move on to its next queued task even when
                // this one throws. Without it the queue would stall.
                try {
                    runnable.run()
                } finally {
                    serialExecutor.d()
                }
            }
            // Registers the back observer with the fragment-side object.
            1 -> backnav.BackDispatcher.addObserverForBackInvoker(O as androidx.fragment.app.m0_2, P as backnav.BackObserver)
            2 -> {
                val reader = O as camcore.PlatformImageReader
                (P as camimpl.ReaderListener).onReaderReady(reader)
            }
            3 -> {
                (O as camcore.ClosableResource).close()
                (P as camcore.ClosableResource?)?.close()
            }
            4 -> {
                val reader = O as camcore.GuardedImageReader
                (P as camimpl.ReaderListener).onReaderReady(reader)
            }
            5 -> (O as camcore.SurfaceHandler).handle(P as camcore.OutputRequest)
            // Blocks until the surface's termination future completes, so this task must not run
            // on a thread that future depends on.
            6 -> {
                val surface = O as camimpl.TrackedSurface
                val stackTrace = P as String
                try {
                    surface.terminationFuture.get()
                    // The active count drops by one only after termination succeeded. A failed
                    // termination leaves it unchanged.
                    surface.logCounts(
                        "Surface terminated",
                        camimpl.TrackedSurface.activeCount.decrementAndGet(),
                        camimpl.TrackedSurface.totalCount.get()
                    )
                } catch (e: Exception) {
                    camcore.CameraLog.warn(
                        "DeferrableSurface",
                        "Unexpected surface termination for $surface\nStack Trace:\n$stackTrace"
                    )
                    // Taking the surface's lock keeps closed and useCount consistent with each
                    // other in the message, and the exception carries the original cause.
                    synchronized(surface.lock) {
                        val message = String.format(
                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                            surface, surface.closed, surface.useCount
                        )
                        throw IllegalArgumentException(message, e)
                    }
                }
            }
            7 -> ((O as support.ValueHolder).target as androidx.lifecycle.g0_2).i(P as camimpl.ValueObserver)
            8 -> {
                val valueObserver = O as camimpl.ValueObserver
                // Events that arrive after the observer turned inactive are dropped rather than
                // delivered.
                if (valueObserver.active.get()) {
                    val event = P as camimpl.ValueEvent
                    val value = event.value
                    valueObserver.observer.onValue(value)
                }
            }
            9 -> {
                val runnable = O as Runnable
                val serialExecutor = P as y0_2
                try {
                    runnable.run()
                } finally {
                    serialExecutor.d()
                }
            }
            10 -> QRScanActivity.handleResult(O as QRScanActivity, P as futures.FutureEvent)
            11 -> {
                val processor = O as surfaceproc.SurfaceProcessor
                val executor = processor.glExecutor
                val output = P as surfaceproc.SurfaceOutput
                // The switch callback is bound to this processor and output, and the surface is
                // created on the GL executor.
                val surface = output.getSurface(executor, callbacks.SwitchCallback(1, processor, output))
                processor.renderer.registerOutput(surface)
                // The output is mapped to its surface so the pair can be looked up later.
                processor.outputs.put(output, surface)
            }
            12 -> {
                val processor = O as surfaceproc.SurfaceProcessor
                // The input count goes up before the checks below, so it is counted even if a
                // check throws.
                processor.inputCount++
                val renderer = processor.renderer
                // The renderer must be initialised, and this must run on its GL thread, before a
                // texture is made from its texture name.
                glutil.GlChecks.checkInitialized(renderer.initialized, true)
                glutil.GlChecks.checkThread(renderer.glThread)
                val textureName = renderer.textureName
                val texture = SurfaceTexture(textureName)
                val request = P as camcore.OutputRequest
                val resolution = request.resolution
                // The buffer size must match the requested resolution before the Surface wraps the
                // texture. Otherwise frames arrive at a default size.
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val listener = camhelpers.MultiListener(7, processor, request)
                val executor = processor.glExecutor
                request.setStateListener(executor, listener)
                request.provideSurface(surface, executor, surfaceproc.InputReleaseListener(processor, request, texture, surface))
                // Frame callbacks go to the processor on its GL handler, the same thread that owns
                // the texture.
                texture.setOnFrameAvailableListener(processor, processor.glHandler)
            }
            13 -> {
                val output = O as surfaceproc.SurfaceOutput
                (P as AtomicReference<functional.Receiver<camcore.OutputEvent>>).get().accept(camcore.OutputEvent(output))
            }
            14 -> {
                val processor = O as dualproc.DualSurfaceProcessor
                // The input count goes up before the checks below, so it is counted even if a
                // check throws.
                processor.inputCount++
                val request = P as camcore.OutputRequest
                val renderer = processor.renderer
                glutil.GlChecks.checkInitialized(renderer.initialized, true)
                glutil.GlChecks.checkThread(renderer.glThread)
                val secondary = request.secondary
                // Secondary and primary requests each get their own renderer texture.
                val textureName = if (secondary) renderer.secondaryTextureName else renderer.primaryTextureName
                val texture = SurfaceTexture(textureName)
                val resolution = request.resolution
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val listener = dualproc.InputReleaseListener(processor, texture, surface)
                request.provideSurface(surface, processor.glExecutor, listener)
                // Only the primary texture gets a frame-available listener. The secondary texture
                // is stored but never triggers a callback from here.
                if (secondary) {
                    processor.secondaryTexture = texture
                } else {
                    processor.primaryTexture = texture
                    texture.setOnFrameAvailableListener(processor, processor.glHandler)
                }
            }
            15 -> {
                val processor = O as dualproc.DualSurfaceProcessor
                val executor = processor.glExecutor
                val output = P as surfaceproc.SurfaceOutput
                val surface = output.getSurface(executor, callbacks.SwitchCallback(2, processor, output))
                processor.renderer.registerOutput(surface)
                processor.outputs.put(output, surface)
            }
            16 -> (O as fonts.TypefaceCallback).onTypefaceRetrieved(P as Typeface)
            17 -> a()
            18 -> (O as scheduling.WorkStopper).launcher.stopWork(P as tasks.StartToken, 3)
            19 -> {
                val task = O as support.HighlightTask
                val list = P as List<*>
                // The callback is skipped once the task's executor has been shut down.
                if (!(task.executor as ExecutorService).isShutdown) {
                    (task.callback as concurrent.SpanCallback).invoke(list)
                }
            }
            20 -> ((O as previewsupport.PreviewHolder).target as PreviewView).b0.k(P as camcore.OutputRequest)
            21 -> {
                val view = O as viewsupport.SurfaceViewImpl
                val request = view.pendingRequest
                // Pending state is cleared only when the request is the identical object still
                // pending, so a newer request is left alone.
                if (request != null && request === (P as camcore.OutputRequest)) {
                    view.pendingRequest = null
                    view.pendingSurface = null
                }
                // Any pending release runs whatever the request check decided, and is cleared so
                // it runs at most once.
                val release = view.pendingRelease
                if (release != null) {
                    release.release()
                    view.pendingRelease = null
                }
            }
            22 -> (O as events.EventHandler).onEvent(P as eventdata.Event)
            // Each listener receives the holder's value as read at its own call.
            23 -> (O as List<statelisten.StateListener>).iterator().forEach { it.onStateChanged((P as state.StateHolder).value) }
            24 -> {
                val registry = (O as cam2.CaptureController).callbackRegistry
                val callbacks = registry.callbacks as HashSet<Any?>
                val listener = P as camimpl.CaptureListener
                // The listener is removed from both the callback set and its executor map so the
                // two stay in step.
                callbacks.remove(listener)
                (registry.callbackExecutors as ArrayMap<Any?, Any?>).remove(listener)
            }
            25 -> {
                val controller = O as cam2.CaptureController
                // The current sequence is read when this task runs, not when it was queued.
                val sequence = controller.currentSequence()
                futures.FutureUtils.propagate(
                    true,
                    futurewrap.FutureFactory.create(cam2.SequenceResolver(controller, sequence)),
                    P as concurrent.Completion,
                    dispatch.ExecutorSource.direct()
                )
            }
            26 -> {
                val dispatcher = O as cam2.ResultDispatcher
                val finished = HashSet<cam2.ResultListener>()
                val listeners = dispatcher.listeners as HashSet<cam2.ResultListener>
                // Listeners returning true are collected and removed after the loop, because
                // removing during iteration would throw ConcurrentModificationException.
                for (listener in listeners) {
                    if (listener.onResult(P as TotalCaptureResult)) {
                        finished.add(listener)
                    }
                }
                if (!finished.isEmpty()) {
                    listeners.removeAll(finished)
                }
            }
            27 -> {
                (O as Surface).release()
                (P as SurfaceTexture).release()
            }
            28 -> {
                val camera = O as cam2.CameraUnit
                val target = camera.sessionTarget
                val completion = P as concurrent.Completion
                // With no session target the answer is false, never an exception.
                if (target == null) {
                    completion.set(false)
                } else {
                    // Otherwise the answer is whether the target's id is attached.
                    val id = cam2.CameraUnit.idOf(target)
                    completion.set(camera.attachState.isAttached(id))
                }
            }
            else -> {
                (O as cam2.CameraUnit).run {
                    val useCaseId = this@x0_2.P as String
                    log("Use case $useCaseId INACTIVE")
                    val useCaseAttachInfo = attachState.entries
                    // An unknown id is ignored, but the session is still refreshed.
                    when (useCaseAttachInfo.containsKey(useCaseId)) {
                        true -> {
                            val useCaseAttach = useCaseAttachInfo[useCaseId] as UseCaseEntry
                            useCaseAttach.active = false
                            // The entry is dropped only when the use case is neither active nor
                            // attached.
                            if (!useCaseAttach.attached) {
                                useCaseAttachInfo.remove(useCaseId)
                            }
                        }
                        else -> {}
                    }
                    refreshSession()
                }
            }
        }
    }
}
