/*
 * Hosts the app as a locally served web page inside a WebView and connects that page to native
 * features. configureWebView lets only the app document load in the main frame and serves app-host
 * requests from search previews, incoming files or bundled assets, adding strict security headers;
 * main-frame links to other hosts open in external apps. The page calls NativeBridge for tab
 * downloads, recognition, audio, theme, accounts and widget hand-offs, and native results return
 * as window events or calls to global page functions. Until onPageFinished reports the app
 * document, recognition events are queued and file and widget notices wait; markWebReady then
 * flushes them. Lifecycle callbacks pause playback, links and downloads when hidden and tear
 * everything down on destroy.
 */
package com.daltezo.tabstudio

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.graphics.luminance
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.webkit.WebViewAssetLoader

import com.daltezo.tabstudio.recognition.RecognitionCoordinator
import com.daltezo.tabstudio.recognition.RecognitionEvent
import com.daltezo.tabstudio.recognition.RecognitionNetwork
import com.daltezo.tabstudio.recognition.ShazamRecognitionEngine
import com.daltezo.tabstudio.widget.RecognitionWidgetProvider
import com.daltezo.tabstudio.widget.RecognitionWidgetStore
import com.daltezo.tabstudio.widget.WidgetRecognitionService

import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : ComponentActivity() {
  lateinit var webView: WebView

  /**
   * Parent of the WebView; it takes the window insets as padding and shares the WebView's theme
   * background colour.
   */
  private lateinit var webContainer: FrameLayout
  private val accountClient by lazy { AccountClient(this) }
  private val musicLinks by lazy { MusicLinkLauncher(this) }
  private val guitarProAudio by lazy { GuitarProAudioOutput(this) }
  val incomingFiles by lazy { IncomingGuitarProFiles(this) }
  private val searchPreviews by lazy { SearchPreviewClient() }
  /**
   * Built lazily on first use. The first callback forwards download status as a page event, but
   * only once the page is ready and the activity is alive. The second callback receives a finished
   * file and queues it in incomingFiles; if the page is not ready yet, markWebReady announces it
   * later.
   */
  private val tabDownloads by lazy {
    TabDownloadBrowser(this, activityScope, { id, owner, state, message ->
      if (webReady && !isDestroyed) {
        val detail = JSONObject().put("id", id).put("owner", owner).put("state", state).put("message", message)
        // JSONObject.toString yields a JSON object literal, so it is placed directly as the
        // event's detail expression.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('songuno-tab-download-status',{detail:$detail}));", null)
      }
    }) { file ->
      incomingFiles.offer(file)
      if (webReady) notifyIncomingFile()
    }
  }
  /**
   * Main.immediate runs launched work at once when already on the main thread. SupervisorJob stops
   * one failing child from cancelling the others. The scope is cancelled in onDestroy.
   */
  private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var incomingFileJob: Job? = null
  /**
   * True while the system permission dialog is open; it stops a second request and lets
   * stopNativeRecognition make a late result be ignored.
   */
  private var microphonePermissionPending = false
  private var microphoneJob: Job? = null
  private var recognitionWarmupJob: Job? = null
  /**
   * Bumped by every start and stop of recognition; callbacks compare their captured value, so
   * events from an older capture are dropped.
   */
  @Volatile var recognitionGeneration = 0L
  /**
   * The engine receives a token endpoint and a lambda it can call to check network availability.
   */
  val microphoneEngine =
    ShazamRecognitionEngine(BuildConfig.SHAZAM_TOKEN_URL) {
      RecognitionNetwork.isAvailable(this)
    }
  /**
   * Fresh UUID per widget launch, kept across recreation through the saved state, and cleared by a
   * matching completeWidgetRequest.
   */
  @Volatile private var widgetRequestId: String? = null

  /**
   * At most eight account requests run at once; a ninth is answered at once with status 503.
   */
  private val accountSlots = Semaphore(8)
  /**
   * Guarded by its own monitor together with webReady; it holds at most MAX_PENDING_WEB_EVENTS,
   * dropping the oldest first.
   */
  private val pendingWebEvents = ArrayDeque<RecognitionEvent>()
  private var webReady = false
  private var systemBarAnimator: ValueAnimator? = null
  /**
   * systemBarColor is the last colour actually applied and the start of the next fade;
   * systemBarTarget is the colour being faded to.
   */
  private var systemBarColor: Int? = null
  private var systemBarTarget: Int? = null
  private val microphonePermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    if (!microphonePermissionPending) return@registerForActivityResult
    microphonePermissionPending = false
    if (granted) startMicrophoneRecognition()
    else emitToWeb(RecognitionEvent("error", "Audio recording permission was denied."))
  }

  /**
   * Pending WebView file request; each callback gets exactly one answer, with null when replaced,
   * when no chooser exists or on destroy.
   */
  private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
  private val fileChooser = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
  ) { result ->
    val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
    fileChooserCallback?.onReceiveValue(uris)
    fileChooserCallback = null
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Content draws behind the system bars; the insets listener in configureWebView pads the
    // container instead.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    window.statusBarColor = Color.rgb(11, 16, 21)
    window.navigationBarColor = Color.rgb(11, 16, 21)
    configureWebView()
    applySystemTheme(AppTheme.resolved(this) == "light")

    configureBackNavigation()
    // A fresh start loads the app; a restore keeps the saved history unless it points elsewhere.
    if (savedInstanceState == null) webView.loadUrl(APP_URL)
    else {
      webView.restoreState(savedInstanceState)

      // Only the app's own document may be restored; anything else,
      // including a missing URL, reloads it.
      if (!WebContentPolicy.isDocument(webView.url.orEmpty())) webView.loadUrl(APP_URL)
    }
    // Restored after the WebView; receiveWidgetIntent below replaces it when the launch intent is
    // a new widget tap.
    widgetRequestId = savedInstanceState?.getString("widgetRequestId")
    receiveWidgetIntent(intent)
    receiveGuitarProIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stored so later reads of intent see the newest launch.
    setIntent(intent)
    receiveWidgetIntent(intent)
    receiveGuitarProIntent(intent)
    }


    private fun receiveWidgetIntent(intent: Intent) {
        // Only this action counts. Each tap gets a new id, so the page can tell requests apart and
        // complete each one once.
        if (intent.action != "com.example.tabstudio.widget.OPEN_LIBRARY") return
        widgetRequestId = UUID.randomUUID().toString()
        // The activity intent is swapped for a plain main intent, so recreation does not handle
        // the same widget tap again.
        setIntent(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        if (webReady) notifyWidgetRequest()
    }


  private fun notifyWidgetRequest() {
    webView.evaluateJavascript("window.dispatchEvent(new Event('songuno-widget-open'));", null)
  }
  private fun receiveGuitarProIntent(intent: Intent) {
        // VIEW uses the data URI; SEND uses EXTRA_STREAM and falls back to clip data only when it
        // holds exactly one item. Any other action returns without work.
        val uri = when (intent.action) {
      Intent.ACTION_VIEW -> intent.data
      Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
      else -> null
        } ?: return
        // A newer file cancels the older preparation; that job's finally block deletes whatever it
        // prepared.
        incomingFileJob?.cancel()
        incomingFileJob = activityScope.launch {
      var prepared: IncomingGuitarProFiles.Prepared? = null
      var offered = false
      try {
        withContext(Dispatchers.IO) {
          // Runs on the IO dispatcher. The result goes into the captured variable so finally can
          // delete it even if cancellation lands after preparation but before offer.
          prepared = prepareIncomingFile(this, uri)
        }
        incomingFiles.offer(checkNotNull(prepared))
        offered = true
        // The intent is replaced so recreation does not import the same file again.
        setIntent(Intent(this@MainActivity, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        if (webReady) notifyIncomingFile()
      } catch (_: CancellationException) {
        // Cancelled by a newer file or by destruction; only cleanup remains.
      } catch (error: Exception) {
        // IllegalArgumentException messages are shown to the user as they stand; every other
        // failure gets a generic message.
        val message = when (error) {
          is IllegalArgumentException -> error.message
          else -> "Cannot read this file. Open it again from your file manager."
        }
        Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
      } finally {
        // A prepared file that was never handed over is removed.
        if (!offered) prepared?.file?.delete()
      }
        }
    }
    private fun notifyIncomingFile() {
        webView.evaluateJavascript("window.dispatchEvent(new Event('songuno-file-available'));", null)
    }

  override fun onStart() {
    super.onStart()
    // The system theme may have changed while the app was in the background.
    applySystemTheme(AppTheme.resolved(this) == "light")
    // The page is asked to read systemTheme again.
    webView.evaluateJavascript("window.dispatchEvent(new Event('songuno-system-theme'));", null)

    musicLinks.resume()
    // Paired with the inactive event sent from onStop.
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('tabstudio-native-visibility',{detail:{active:true}}));", null)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Only the system mode follows configuration changes; the bars fade only while the window has
    // focus.
    if (AppTheme.mode(this) != "system") return
    applySystemTheme(AppTheme.resolved(this) == "light", hasWindowFocus())
    webView.evaluateJavascript("window.dispatchEvent(new Event('songuno-system-theme'));", null)
  }

  override fun onPause() {
    // Leaving the foreground cancels a pending back-to-exit hint.
    resetBackExit()
    super.onPause()
  }

  override fun onStop() {
    resetBackExit()
    // end() jumps the fade to its final colour instead of leaving the bars partway.
    systemBarAnimator?.end()
    systemBarAnimator = null
    musicLinks.release()
    tabDownloads.close()
    guitarProAudio.stop()
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('tabstudio-native-visibility',{detail:{active:false}}));", null)
    super.onStop()
  }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved next to the WebView state; onCreate restores both.
        outState.putString("widgetRequestId", widgetRequestId)
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

  override fun onDestroy() {
    // Native producers stop and the coordinator claim is released first, then jobs and the scope
    // are cancelled, so no coroutine can post to the WebView after it is destroyed. A pending file
    // chooser is answered with null.
    resetBackExit()
    systemBarAnimator?.cancel()
    systemBarAnimator = null
    musicLinks.release()
    guitarProAudio.stop()
    microphoneEngine.stop()
    RecognitionCoordinator.release(this)
    microphoneJob?.cancel()
    activityScope.cancel()
    incomingFiles.close()
    fileChooserCallback?.onReceiveValue(null)
    fileChooserCallback = null
    webView.removeJavascriptInterface(BRIDGE_NAME)
    webView.stopLoading()
    webView.destroy()
    super.onDestroy()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun configureWebView() {
    // Maps /assets/ on the app host to the APK's bundled assets.
    val assetLoader = WebViewAssetLoader.Builder()
      .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
      .build()
    webView = WebView(this).apply {
      setBackgroundColor(Color.rgb(11, 16, 21))
      // Emulator builds, recognised by fingerprint or model text, draw the WebView in software.
      if (Build.FINGERPRINT.startsWith("generic") ||
          Build.FINGERPRINT.contains("emulator") ||
          Build.MODEL.contains("Emulator") ||
          Build.MODEL.contains("Android SDK built for")) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
      }
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        // file URLs are refused while content URIs stay allowed.
        allowFileAccess = false
        allowContentAccess = true
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        safeBrowsingEnabled = true
        mediaPlaybackRequiresUserGesture = true
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        setSupportMultipleWindows(false)
      }
      WebView.setWebContentsDebuggingEnabled(false)
      // The bridge is visible to any page in this WebView; the main-frame checks below keep the
      // WebView on the app document.
      addJavascriptInterface(NativeBridge(), BRIDGE_NAME)
      webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(
          view: WebView,
          request: WebResourceRequest,
        ): WebResourceResponse? {
          val url = request.url.toString()
          // A main-frame request for anything but the app document gets an empty 403. Sub-requests
          // to other hosts return null and load from the network under the CSP.
          if (request.isForMainFrame && !WebContentPolicy.isDocument(url)) return blockedWebContent()
          if (!request.url.host.equals(APP_HOST, ignoreCase = true)) return null

          // On the app host only paths accepted by isAsset are served. Handlers are tried in
          // order, search previews, incoming files, then bundled assets; the first non-null
          // response wins, and none at all gives a 403.
          if (!WebContentPolicy.isAsset(url)) return blockedWebContent()
          val response = searchPreviews.response(request.url, request.method)
            ?: incomingFiles.response(request.url)
            ?: assetLoader.shouldInterceptRequest(request.url)
          if (response == null) return blockedWebContent()
          // Map addition keeps existing headers but replaces any with the same name.
          response.responseHeaders = (response.responseHeaders ?: emptyMap()) + mapOf(
            "Content-Security-Policy" to "default-src 'none'; script-src 'self' blob:; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob: https:; font-src 'self'; connect-src 'self' https://musicbrainz.org; media-src 'self' blob:; worker-src 'self' blob:; child-src 'self' blob:; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'; frame-ancestors 'none'",
            "X-Content-Type-Options" to "nosniff",
            "Referrer-Policy" to "no-referrer",
            "Cache-Control" to "no-store",
          )
          return response
        }

        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val uri = request.url
          // Only the app document loads in the WebView; main-frame links to
          // other hosts are opened externally.
          if (request.isForMainFrame && WebContentPolicy.isDocument(uri.toString())) return false
          // Main-frame links to other hosts open externally; every other navigation is cancelled
          // by returning true.
          if (request.isForMainFrame && !uri.host.equals(APP_HOST, ignoreCase = true)) openExternalUri(uri)
          return true
        }

        override fun onPageFinished(view: WebView, url: String) {
          super.onPageFinished(view, url)
          // Only the app document marks the page ready; a reload runs markWebReady again.
          if (WebContentPolicy.isDocument(url)) markWebReady()
        }
      }
      webChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
          webView: WebView,
          filePathCallback: ValueCallback<Array<Uri>>,
          fileChooserParams: FileChooserParams,
        ): Boolean {
          // An earlier pending request is answered with null before it is replaced.
          fileChooserCallback?.onReceiveValue(null)
          fileChooserCallback = filePathCallback
          return try {
            fileChooser.launch(fileChooserParams.createIntent())
            true
          } catch (_: ActivityNotFoundException) {
            // Without a chooser activity the callback is dropped and false hands the request back
            // to the WebView.
            fileChooserCallback = null
            false
          }
        }
      }
    }

    // One-time clear of the WebView cache left by earlier versions.
    val previewPreferences = getSharedPreferences("search-preview-cache", MODE_PRIVATE)
    // The stored flag makes this clearing run once per install.
    if (!previewPreferences.getBoolean("transient-v1", false)) {
      webView.clearCache(true)
      previewPreferences.edit().putBoolean("transient-v1", true).apply()
    }

    webContainer = FrameLayout(this).apply {
      setBackgroundColor(Color.rgb(11, 16, 21))
      addView(webView, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ))
    }
    // Padding is taken from system bars and cutout; the bottom takes the larger of the bar or
    // keyboard, so a 48 px bar with an 800 px keyboard gives 800. Returning CONSUMED stops the
    // WebView from applying the insets a second time.
    ViewCompat.setOnApplyWindowInsetsListener(webContainer) { view, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
      )
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
      view.updatePadding(
        left = bars.left,
        top = bars.top,
        right = bars.right,
        bottom = maxOf(bars.bottom, ime.bottom),
      )
      WindowInsetsCompat.CONSUMED
    }
    setContentView(webContainer)
    // Posted so the insets are requested again once the container is attached.
    webContainer.post { ViewCompat.requestApplyInsets(webContainer) }
  }

  /**
   * Blocked requests get an empty 403 whose CSP sandboxes anything rendered from it.
   */
  private fun blockedWebContent(): WebResourceResponse {
    return WebResourceResponse(
      "text/plain",
      "UTF-8",
      403,
      "Forbidden",
      mapOf(
        "Content-Security-Policy" to "default-src 'none'; sandbox",
        "Cache-Control" to "no-store",
      ),
      ByteArrayInputStream(ByteArray(0)),
    )
  }


  /**
   * If the same target is already fading in, it returns to avoid restarting. Otherwise the fade
   * starts from the last applied colour, or the target on the first call. It applies at once when
   * animate is false, animators are disabled or the colour is unchanged; else it fades over 220
   * ms.
   */
  private fun applySystemTheme(light: Boolean, animate: Boolean = false) {
    val target = if (light) Color.rgb(243, 246, 247) else Color.rgb(11, 16, 21)
    if (systemBarTarget == target && systemBarAnimator?.isRunning == true) return
    systemBarAnimator?.cancel()
    systemBarAnimator = null
    val previous = systemBarColor ?: target
    systemBarTarget = target
    webView.setBackgroundColor(target)
    webContainer.setBackgroundColor(target)
    val compat = WindowCompat.getInsetsController(window, webContainer)
    if (!animate || !ValueAnimator.areAnimatorsEnabled() || previous == target) {
      applyBars(compat, target)
      return
    }

    ValueAnimator.ofArgb(previous, target).apply {
      duration = 220
      addUpdateListener { applyBars(compat, it.animatedValue as Int) }
      start()
    }.also { systemBarAnimator = it }
  }

  private fun applyBars(compat: WindowInsetsControllerCompat, color: Int) {
    systemBarColor = color
    window.statusBarColor = color
    window.navigationBarColor = color
    // Bars above 0.45 luminance get dark icons: the light colour's luminance is about 0.9, the
    // dark one's about 0.005.
    val luminance = color.luminance
    compat.isAppearanceLightStatusBars = luminance > 0.45f
    compat.isAppearanceLightNavigationBars = luminance > 0.45f
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Any touch cancels a pending back-to-exit confirmation.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) resetBackExit()
    return super.dispatchTouchEvent(event)
  }

  var backInteractionGeneration = 0L
  var backNavigationPending = false
  /**
   * Non-null while the exit hint counts as shown; resetBackExit clears it.
   */
  var exitToast: Toast? = null

  val backExitPolicy = BackExitPolicy()

  fun resetBackExit() {
    backInteractionGeneration++
    backExitPolicy.reset()
    exitToast?.cancel()
    exitToast = null
  }

  /**
   * Back asks the page first; BackNavigationCallback and BackExitPolicy decide whether the app
   * exits.
   */
  private fun configureBackNavigation() {
    onBackPressedDispatcher.addCallback(this, BackNavigationCallback(this))
  }

  private fun startNativeRecognition() {
    requestMicrophoneCapture()
  }

  /**
   * With permission granted, capture starts at once; otherwise the system request runs unless one
   * is already open.
   */
  private fun requestMicrophoneCapture() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) startMicrophoneRecognition()
    else if (!microphonePermissionPending) {
      microphonePermissionPending = true
      microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  private fun startMicrophoneRecognition() {
    // If another native feature claims the coordinator later, this callback stops the engine and
    // tells the page.
    RecognitionCoordinator.claim(this) {
      microphoneEngine.stop()
      emitToWeb(RecognitionEvent("stopped", "Recognition stopped because another native feature started."))
    }
    // The new generation invalidates the older capture's events and its finally block.
    val generation = ++recognitionGeneration
    val previous = microphoneJob
    microphoneEngine.stop()
    previous?.cancel()

    microphoneJob = activityScope.launch {
      // Wait for the previous capture to finish before starting a new one.
      previous?.join()
      if (generation != recognitionGeneration) return@launch
      try {
        // Engine events go to emitToWeb, which posts them to the WebView; they are dropped once
        // the generation moves on.
        runMicrophoneRecognition(previous, generation)
      } catch (error: CancellationException) {
        // Rethrown so the job ends as cancelled instead of reporting an error to the page.
        throw error
      } catch (error: Exception) {
        if (generation == recognitionGeneration) {
          emitToWeb(RecognitionEvent("error", error.message ?: "System recognition is not available."))
        }
      } finally {
        // Only the current capture releases the claim; a stale one would otherwise release a newer
        // capture's claim.
        if (generation == recognitionGeneration) RecognitionCoordinator.release(this@MainActivity)
      }
    }
  }

  /**
   * Releases the claim and bumps the generation before stopping the engine, so in-flight callbacks
   * are dropped. It also cancels the pending permission, the capture job and the warmup job, then
   * tells the page.
   */
  fun stopNativeRecognition() {
    RecognitionCoordinator.release(this)
    recognitionGeneration++
    microphonePermissionPending = false
    microphoneEngine.stop()
    microphoneJob?.cancel()
    microphoneJob = null
    recognitionWarmupJob?.cancel()
    emitToWeb(RecognitionEvent("stopped"))
  }

  fun emitToWeb(event: RecognitionEvent) {
    // Events arriving before the WebView exists are dropped. Before the page is ready they queue;
    // afterwards they go straight out.
    if (!::webView.isInitialized) return
    synchronized(pendingWebEvents) {
      if (!webReady) {
        if (pendingWebEvents.size >= MAX_PENDING_WEB_EVENTS) pendingWebEvents.removeFirst()
        pendingWebEvents.addLast(event)
        return
      }
    }
    dispatchToWeb(event)
  }

  private fun markWebReady() {
    // The flag is set and the queue drained under one lock, so no event can slip between them.
    val pending = synchronized(pendingWebEvents) {
      webReady = true
      pendingWebEvents.toList().also { pendingWebEvents.clear() }
    }
    pending.forEach(::dispatchToWeb)
    notifyIncomingFile()
    notifyWidgetRequest()
    // Warmup is scheduled once per activity and waits 1.5 s; it is skipped if a capture is active
    // or the widget service is running.
    if (recognitionWarmupJob != null) return
        recognitionWarmupJob = activityScope.launch {
        delay(1_500)
        if (microphoneJob?.isActive == true || WidgetRecognitionService.running) return@launch
        try {
            microphoneEngine.warmUp()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Warmup is opportunistic; failures are ignored.
        }
    }
  }

  private fun dispatchToWeb(event: RecognitionEvent) {
    // toJson gives text; quote turns it into a JavaScript string literal, so the page receives a
    // string to parse.
    val payload = JSONObject.quote(event.toJson())
    // Posted to the WebView's thread, since emitToWeb may be reached from several places.
    webView.post {
      webView.evaluateJavascript(
        "window.TabStudioNativeRecognition && window.TabStudioNativeRecognition($payload);",
        null,
      )
    }
  }

  private fun openExternalUri(uri: Uri): Boolean {
    // Other schemes are silently dropped. Accepted music links go through the launcher, everything
    // else through ACTION_VIEW, and a failing start is swallowed; the result is always true.
    if (uri.scheme !in setOf("http", "https", "mailto")) return true
    if (MusicLinkPolicy.accepts(uri.toString())) {
      if (!musicLinks.open(uri)) {
        Toast.makeText(this, "No app is available to open this link.", Toast.LENGTH_SHORT).show()
      }
      return true
    }
    return runCatching {
      startActivity(Intent(Intent.ACTION_VIEW, uri))
      true
    }.getOrDefault(true)
  }

  /**
   * Methods marked JavascriptInterface run on a WebView background thread, so arguments are
   * checked there and work touching views or lifecycle moves to runOnUiThread.
   */
  inner class NativeBridge {
      @android.webkit.JavascriptInterface
      fun downloadTabAutomatically(
          query: String,
          artist: String,
          owner: String,
          id: String,
      ): Boolean {
          // Rules: a non-blank query and an artist of at most 200 chars, an owner of 1 to 256
          // chars, no control characters, and an id of 36 lowercase hex digits or hyphens. True
          // only means the work was queued.
          if (
              isDestroyed ||
              query.isBlank() ||
              query.length > 200 ||
              artist.length > 200 ||
              query.any(Char::isISOControl) ||
              artist.any(Char::isISOControl) ||
              owner.length !in 1..256 ||
              owner.any(Char::isISOControl) ||
              !id.matches(Regex("[a-f0-9-]{36}"))
          ) return false
          runOnUiThread {
              // Stop recognition and playback before the download starts.
              if (isDestroyed) return@runOnUiThread
              stopNativeRecognition()
              guitarProAudio.stop()
              tabDownloads.downloadAutomatically(query, artist, owner, id)
          }
          return true
      }

    @android.webkit.JavascriptInterface
    fun cancelAutomaticTabDownload(id: String) = runOnUiThread {
        tabDownloads.cancelAutomatic(id)
    }

    @android.webkit.JavascriptInterface
    fun openTabDownloadSite(provider: String, query: String, owner: String): Boolean {
        // The provider must equal an enum name exactly, with case counting.
        val selected = TabDownloadPolicy.Provider.entries.firstOrNull {
            it.name == provider
        } ?: return false
        if (
            isDestroyed ||
            query.length > 200 ||
            query.any(Char::isISOControl) ||
            owner.length !in 1..256 ||
            owner.any(Char::isISOControl)
        ) return false
        runOnUiThread {
            // Stop recognition and playback before opening the site.
            if (isDestroyed) return@runOnUiThread
            stopNativeRecognition()
            guitarProAudio.stop()
            tabDownloads.openSite(query, owner, selected)
        }
        return true
    }

    @android.webkit.JavascriptInterface
    fun openTabDownloads(query: String, owner: String): Boolean {
        // Same limits as above, but here the query may be blank.
        if (
            isDestroyed ||
            query.length > 200 ||
            query.any(Char::isISOControl) ||
            owner.length !in 1..256 ||
            owner.any(Char::isISOControl)
        ) return false
        runOnUiThread {
            // Stop recognition and playback before opening the downloader.
            if (isDestroyed) return@runOnUiThread
            stopNativeRecognition()
            guitarProAudio.stop()
            tabDownloads.open(query, owner)
        }
        return true
    }
    @android.webkit.JavascriptInterface
    fun pendingGuitarProFile(): String? = incomingFiles.descriptor()

    @android.webkit.JavascriptInterface
    fun consumeGuitarProFile(id: String) {
      incomingFiles.consume(id)
    }
    @android.webkit.JavascriptInterface
    fun prepareMusicLinks() = runOnUiThread {
      if (!isDestroyed) musicLinks.prepare()
    }

    @android.webkit.JavascriptInterface
    fun openMusicLink(url: String): Boolean {
      // Only links accepted by MusicLinkPolicy are opened.
      if (isDestroyed || !MusicLinkPolicy.accepts(url)) return false
      runOnUiThread {
        if (!isDestroyed) openExternalUri(Uri.parse(url))
      }
      return true
    }

    /**
     * The audio calls pass straight to GuitarProAudioOutput on the bridge thread.
     */
    @android.webkit.JavascriptInterface
    fun guitarProAudioStart(id: String, sampleRate: Int) =
      guitarProAudio.start(id, sampleRate)

    @android.webkit.JavascriptInterface
    fun guitarProAudioWrite(id: String, samples: String) =
      guitarProAudio.write(id, samples)

    @android.webkit.JavascriptInterface
    fun guitarProAudioPosition(id: String): String =
      guitarProAudio.position(id)

    @android.webkit.JavascriptInterface
    fun guitarProAudioStop(id: String) {
      guitarProAudio.stop(id)
    }
    @android.webkit.JavascriptInterface
    fun systemTheme(): String = AppTheme.systemTheme(this@MainActivity)

    @android.webkit.JavascriptInterface
    fun themeAnimationsEnabled(): Boolean = ValueAnimator.areAnimatorsEnabled()

    @android.webkit.JavascriptInterface
    fun setTheme(theme: String) {
      // Unknown theme names are ignored.
      if (theme !in setOf("system", "light", "dark")) return
      runOnUiThread {
        if (isDestroyed) return@runOnUiThread
        val applied = AppTheme.save(this@MainActivity, theme)
        // Animate only once the page is ready and the window has focus.
        applySystemTheme(
          light = AppTheme.resolved(this@MainActivity) == "light",
          animate = webReady && hasWindowFocus(),
        )
        // The widget is redrawn only when save reports the theme applied.
        if (applied) RecognitionWidgetProvider.refresh(this@MainActivity)
      }
    }

    @android.webkit.JavascriptInterface
    fun accountRequest(id: String, route: String, body: String) {
      // Ids must be 1 to 40 chars; shorter or longer ids get no reply at all.
      if (isDestroyed || id.length !in 1..40) return
      if (!accountSlots.tryAcquire()) {
        webView.post {
          if (!isDestroyed) webView.evaluateJavascript(
            "window.TabStudioAccountResponse && window.TabStudioAccountResponse(${JSONObject.quote(id)},503,'{\"error\":\"Please retry in a moment.\"}');",
            null,
          )
        }
        return
      }
      // The permit is released in finally even if the request throws. The id and body are quoted
      // as string literals for the page callback.
      activityScope.launch(Dispatchers.IO) {
        try {
          val response = accountClient.request(route, body)
          webView.post {
            if (!isDestroyed) webView.evaluateJavascript(
              "window.TabStudioAccountResponse && window.TabStudioAccountResponse(${JSONObject.quote(id)},${response.status},${JSONObject.quote(response.body)});",
              null,
            )
          }
        } finally {
          accountSlots.release()
        }
      }
    }

    @android.webkit.JavascriptInterface
    fun openAccountProvider(url: String) {
      // Only plain https URLs up to 8192 chars, without user info, on the default or 443 port and
      // to one of two fixed account hosts are opened.
      val uri = Uri.parse(url)
      if (
        url.length > 8192 || uri.scheme != "https" || uri.userInfo != null ||
        uri.port !in setOf(-1, 443) ||
        uri.host !in setOf("accounts.google.com", "appleid.apple.com")
      ) return
      runOnUiThread { openExternalUri(uri) }
    }

    @android.webkit.JavascriptInterface
    fun widgetRequest(): String {
      // The string "null" tells the page there is no pending request. Otherwise the stored widget
      // state gets the request id, and song and matchId are removed unless type is "match".
      val requestId = widgetRequestId ?: return "null"
      return RecognitionWidgetStore(this@MainActivity).state()
                .put("requestId", requestId)
                .also { state ->
                    if (state.optString("type") != "match") {
                        state.remove("song")
                        state.remove("matchId")
                    }
                }
                .toString()
    }

    @android.webkit.JavascriptInterface
    fun completeWidgetRequest(requestId: String, matchId: String, owner: String) {
      // The request id must be 36 chars, matchId at most 36 (empty means nothing to save) and
      // owner 1 to 256 chars.
      if (
                requestId.length != 36 ||
                matchId.length > 36 ||
                owner.length !in 1..256
            ) return
      runOnUiThread {
        // Stale or repeated completions for another id are ignored.
        if (widgetRequestId != requestId) return@runOnUiThread
        if (matchId.isNotEmpty()) RecognitionWidgetStore(this@MainActivity)
                    .markSaved(matchId, owner)
        // Each widget request is completed only once.
                widgetRequestId = null
            }
    }
    @android.webkit.JavascriptInterface
    fun startRecognition(source: String) = runOnUiThread { startNativeRecognition() }

    @android.webkit.JavascriptInterface
    fun stopRecognition() = runOnUiThread { stopNativeRecognition() }

    @android.webkit.JavascriptInterface
    fun openAppSettings() = runOnUiThread {
      startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          .setData(Uri.parse("package:$packageName")),
      )
    }

    // Tells the web page that the native bridge is present.
    @android.webkit.JavascriptInterface
    fun isAvailable(): Boolean = true

    /**
     * Fixed capability flags the page reads to choose its features.
     */
    @android.webkit.JavascriptInterface
    fun supportsDeviceAudio(): Boolean = false

    @android.webkit.JavascriptInterface
    fun supportsTransientSearchPreviews(): Boolean = true

  }

  private companion object {
    private const val BRIDGE_NAME = "TabStudioNative"
    /**
     * The default domain of WebViewAssetLoader; every app URL and security check is built on it.
     */
    private const val APP_HOST = "appassets.androidplatform.net"
    private const val APP_URL = "https://$APP_HOST/assets/www/index.html"
    private const val MAX_PENDING_WEB_EVENTS = 16
  }
}
