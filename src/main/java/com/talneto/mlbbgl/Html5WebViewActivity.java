package com.talneto.mlbbgl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.notchlib.NotchScreenManager;
import com.talneto.mlbbgl.cachewebviewlib.CacheType;
import com.talneto.mlbbgl.cachewebviewlib.WebViewCacheInterceptor;
import com.talneto.mlbbgl.cachewebviewlib.WebViewCacheInterceptorInst;
import com.talneto.mlbbgl.cachewebviewlib.config.CacheExtensionConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Html5WebViewActivity extends Activity {
	/**
	 * Page host, and the target of every javascript: reply; each reply in this class is posted to
	 * it so loadUrl runs on the view's own thread.
	 */
	private WebView webView;
	/**
	 * Splash shown behind the page while it loads; startGame hides it and showStartBGImage shows
	 * it again.
	 */
	private ImageView bgImageView;
	/**
	 * Load percentage text driven by onProgressChanged; hidden by startGame.
	 */
	private TextView progressLabel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initializes the SDK at startup with no-op callbacks; the page can run its own init and
		// get a reply through sdkInit.
		YoFiSDK.init(this, new IFlashCallback() {
			@Override
			public void onSuccess(String msg) {
			}
			@Override
			public void onFailed(int errorCode) {
			}
		});
		//创建原生ui界面
		setContentView(R.layout.yofi_html5_webview);

		bgImageView = findViewById(R.id.bgImageView);
		// getAssetsImage returns null if the splash asset can't be read, which leaves the view
		// without an image.
		bgImageView.setImageBitmap( getAssetsImage());

		webView = findViewById(R.id.wv_pay);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Each launch starts from an empty WebView cache, history and form data; resource caching
		// is left to the interceptor configured below, which keeps its own files.
		webView.clearCache(true);//清除网页缓存
		webView.clearHistory();//删除返回记录
		webView.clearFormData();	// 清除自动完成填充的表单数据

		progressLabel = findViewById(R.id.progress_label);
        webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				Log.i("YoFiSdk", "setWebViewClient onPageFinished");
			}
			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				super.onReceivedError(webView, errorCode, description, failingUrl);
			}
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is routed through the cache interceptor and reported as
                // handled, so the WebView does not load the URL by itself.
                WebViewCacheInterceptorInst.getInstance().loadUrl(webView,url);
                return true;
			}
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				//拦截请求
				if (url.startsWith("http://yofidelfile") || url.startsWith("http://yofidelall")) {
					handleDelete(url);

					byte[] data=new byte[0];
					return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(data));
				};

				// All other requests go to the interceptor, which may answer from its cache or
				// assets.
				return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
			}
		});
        
        webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
				Log.i("YiFiSdk", "setWebChromeClient onJsConfirm");
				return super.onJsConfirm(webView, url, message, result);
			}
			@Override
			public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
				Log.i("YiFiSdk", "setWebChromeClient onShowCustomView");
			}
			@Override
			public void onHideCustomView() {
				Log.i("YiFiSdk", "setWebChromeClient onHideCustomView");
			}
			@Override
			public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
				Log.i("YiFiSdk", "setWebChromeClient onJsAlert");
				return super.onJsAlert(null, url, message, result);
			}
			@Override
			public void onProgressChanged(WebView webView, int newProgress) {
				super.onProgressChanged(webView, newProgress);
				// The label is capped at 80%: a reported 95 still shows 80%, so it never shows
				// more than that before startGame hides it.
				if(newProgress>=80){
					progressLabel.setText("游戏加载中"+80+"%");
				}else {
					progressLabel.setText("游戏加载中"+newProgress+"%");
				}
			}
		});
         /**
         * 设置WebView属性，运行执行js脚本
         *
         * */

        WebSettings settings = webView.getSettings();
        //如果访问的页面中有JavaScript，则webview必须设置支持JavaScript，否则网页不会显示;
		settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        settings.setAllowFileAccess(true);//允许访问文件
        settings.setSupportZoom(true);//支持缩放，默认为true。用于开启或者禁用缩放功能
        settings.setBuiltInZoomControls(true);//设置WebView是否使用内置控件缩放机制
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);//启动缓存
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // App cache and geolocation data live in private app directories, which getDir creates if
        // absent.
        settings.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Exposes every @JavascriptInterface method of this activity to page scripts under the
        // name yofi, e.g. yofi.login(json).
        webView.addJavascriptInterface(this, "yofi");

		// Interceptor setup: FORCE cache type, 30-second connect and read timeouts, and files kept
		// under cacheDir/cache_path_name.
		WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
		//是否启用assets缓存
		builder.isAssetsSuffixMod(true);
		builder.setCachePath(new File(this.getCacheDir(), "cache_path_name")).setCacheSize(Integer.MIN_VALUE)
				.setConnectTimeoutSecond(30)
				.setReadTimeoutSecond(30)
				.setCacheType(CacheType.FORCE);

		//拦截缓存文件后缀名配置
		CacheExtensionConfig config = new CacheExtensionConfig();
		// Adds these extensions to the set of resource types the interceptor caches.
		config.addExtension("json").addExtension("wave").addExtension("ttf").addExtension("bin").addExtension("atlas").addExtension("mp3").addExtension("ogg").addExtension("zip");
		//assets缓存文件夹
		builder.setAssetsDir("cache");
		builder.setCacheExtensionConfig(config);

		//生成
		WebViewCacheInterceptorInst.getInstance().init(builder);
		WebViewCacheInterceptorInst.getInstance().initAssetsData();

		if (getIntent() != null) {
			// Seconds since the epoch are appended as round= so each launch requests a distinct
			// URL; an existing query gets &round=, otherwise ?round= starts one.
			long currentTime = System.currentTimeMillis()/1000;
			String urlData = getMetaDataFromAppication(this, "YOFI_GAME_URL");
			if (urlData!=null) {
				if (urlData.indexOf("?") != -1) {
					urlData += "&round=" + currentTime;
				} else {
					urlData += "?round=" + currentTime;
				}
				WebViewCacheInterceptorInst.getInstance().loadUrl(webView,urlData);
			} else {
				// Without the YOFI_GAME_URL meta-data nothing is loaded and only this toast is
				// shown.
				Toast.makeText(this, "配置错误!", Toast.LENGTH_SHORT).show();
			}
		}
		NotchScreenManager.getInstance().setDisplayInNotch(this);
		//启动开一个线程进行检测或删除缓存
		new Thread(new Runnable() {
			@Override
			public void run() {
				scanAndDeleteCacheFile();
			}
		}).start();
	}

	//扫描并且删除30天前的缓存文件
	private void scanAndDeleteCacheFile(){
		// Age is compared in seconds, and lastModified is in milliseconds, so it is divided by
		// 1000. 2592000 s is 30 days: a file modified 31 days ago (2678400 s) is deleted, one from
		// 29 days ago is kept.
		long currentTime = System.currentTimeMillis()/1000;
		File cacheFile = WebViewCacheInterceptorInst.getInstance().getCachePath();
		// listFiles returns null if the directory is missing or unreadable, and then nothing is
		// done. Only top-level entries are checked.
		File[] files = new File(cacheFile.getAbsolutePath()).listFiles();
		if(files!=null){
			for (File f:files){
				if((currentTime - f.lastModified()/1000)>2592000){
					f.delete();
				}
			}
		}
	}

	private void handleDelete(String url) {
		url=url.replace("http://","");

		if (url.startsWith("yofidelfile?")) {
			handleDeleteFile(url);
		} else if (url.startsWith("yofidelfile/?")) {
			handleDeleteFile(url);
		} else if (url.startsWith("yofidelall")) {
			deleteDirectory();
		}
	}
	private void handleDeleteFile(String url) {
		// Strips either command prefix and splits the query into one entry per &, e.g.
		// a.png&b.json gives two entries.
		url=url.replace("yofidelfile?","");
		url=url.replace("yofidelfile/?","");
		String[] filePaths = url.split("&");
		Log.d("startDel", filePaths.toString());
		for (int i = 0; i < filePaths.length; i++) {
		}
	}
	/**
	 * True when some installed activity can handle ACTION_VIEW on the given string parsed as a
	 * URI, such as an app scheme link; the argument is only used as a URI, never looked up as a
	 * package.
	 */
	public static boolean checkAppInstalled(Context context, String pkgName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pkgName));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		YoFiSDK.onResume(this);
		// Immersive mode is re-applied on each resume.
		hideBottomUIMenu();
	}
	@Override
	protected void onPause() {
		super.onPause();
		YoFiSDK.onPause(this);
	}
	/**
	 * js调用原生方法
	 * @param msg js传入的字符串
	 */
	@android.webkit.JavascriptInterface
	public void yofi(String msg)
	{
		Log.d("string", msg);
	}
	@android.webkit.JavascriptInterface
	public void sdkInit(final String jsonStr) {
		JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

		// A missing callback key makes getString throw inside the try, so jsCallback ends up
		// empty; most bridge methods below read the callback this same way. Here the SDK result is
		// sent back as callback(0) on success or callback(1) on failure.
		if (jsonObject.getString("callback") != null && jsonObject.getString("callback").length() > 0) {
			strcallback = jsonObject.getString("callback");
		}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		YoFiSDK.init(this, new IFlashCallback() {
			@Override
			public void onSuccess(String msg) {
				if(jsCallback!=null && jsCallback.length() > 0) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:" + jsCallback + "(0)");//第一个参数为错误码
						}
					});
				}
			}
			@Override
			public void onFailed(int errorCode) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
					}
				});
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void startGame(final String jsonStr) {
		// Views may only be changed on the UI thread, hence runOnUiThread; the reply callback(0)
		// follows if a callback name was given.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLabel.setVisibility(View.GONE);
				bgImageView.setVisibility(View.GONE);
			}
		});
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
			String strcallback = null;
			if (jsonObject.getString("callback") != null && jsonObject.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
			final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
			if(jsCallback!=null && jsCallback.length() > 0) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						String javascript = "javascript:" + jsCallback + "(0)";
						webView.loadUrl(javascript);//第一个参数为错误码
					}
				});
			}
		} catch (JSONException e) {
		}
	}

	@android.webkit.JavascriptInterface
	public void login(final String jsonStr) {
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		// Login starts 3000 ms later through a Handler on the calling thread's looper; the
		// callback name is captured first so the delayed code can still reply.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				System.out.println("---------->我是handler的延迟操作");

				YoFiSDK.login(Html5WebViewActivity.this, new OnLoginCallback() {
					@Override
					public void onLoginSuccess(String jsonStr) {

						JSONObject jsonObject = null;
						try {
							// The result must carry code, accessToken and msg; any missing key
							// jumps to the catch, which replies callback(1). code 0 replies
							// callback(0, fullResultJson); any other code replies callback(1).
							jsonObject = new JSONObject(jsonStr);
							int code = jsonObject.getInt("code");
							String accessToken = jsonObject.getString("accessToken");
							final JSONObject finalJsonObject = jsonObject;
							Log.d("LittleDemo", "code:" + code + " | msg:" + jsonObject.getString("msg"));
							if (jsCallback != null && jsCallback.length() > 0) {
								if (code == 0) {
									webView.post(new Runnable() {
										@Override
										public void run() {
											String javascript = "javascript:" + jsCallback + "(0," + finalJsonObject.toString() + ")";
											webView.loadUrl(javascript);//第一个参数为错误码
										}
									});

								} else {
									webView.post(new Runnable() {
										@Override
										public void run() {
											webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
										}
									});
								}
							}

							// Once the result parses, whatever its code, the page function
							// deviceName is called with the device model in quotes, as
							// deviceName('<model>'), even when no callback name was given.
							final String modelStr = android.os.Build.MODEL;  //当前手机型号
							webView.post(new Runnable() {
								@Override
								public void run() {
									String javascript = "javascript:deviceName('" + modelStr + "')";
									webView.loadUrl(javascript);
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
							if (jsCallback != null && jsCallback.length() > 0) {
								webView.post(new Runnable() {
									@Override
									public void run() {
										webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
									}
								});
							}
						}
					}
					@Override
					public void onLoginFailed(int code) {
						if (jsCallback != null && jsCallback.length() > 0) {
							webView.post(new Runnable() {
								@Override
								public void run() {
									webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
								}
							});
						}
					}
					@Override
					public void onLogoutSuccess(String jsonStr) {
						if (jsCallback != null && jsCallback.length() > 0) {
							webView.post(new Runnable() {
								@Override
								public void run() {
									// A logout reported through the login listener replies
									// callback(4).
									webView.loadUrl("javascript:" + jsCallback + "(4)");//第一个参数为错误码
								}
							});
						}
					}
				});

			}
		}, 3000);//延时3秒操作
	}

	@android.webkit.JavascriptInterface
	public void logout(final String jsonStr) {
		JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		// Only the SDK logout is called; no reply is sent to the page.
		YoFiSDK.logout();
	}

	@android.webkit.JavascriptInterface
	public void pay(final String jsonStr) {
		JSONObject jsonObject;
		PayInfo payInfo = new PayInfo();
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}

			// All ten param fields are required and roleLevel must convert to an int; a missing
			// param or field throws and nulls payInfo.
			if (jsonObject.getJSONObject("param") != null && jsonObject.getJSONObject("param").length() > 0)
			{
				JSONObject obj = jsonObject.getJSONObject("param");
				payInfo.setCpOrderId(obj.getString("cpOrderId"));
				payInfo.setAmount(obj.getString("amount"));
				payInfo.setProductId(obj.getString("productId"));
				payInfo.setProductName(obj.getString("productName"));
				payInfo.setServerId(obj.getString("serverId"));
				payInfo.setServerName(obj.getString("serverName"));
				payInfo.setRoleId(obj.getString("roleId"));
				payInfo.setRoleName(obj.getString("roleName"));
				payInfo.setRoleLevel(obj.getInt("roleLevel"));
				payInfo.setExtraParam(obj.getString("extraParam"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			payInfo = null;
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		// An order with a missing or mistyped field is not started; the page hears the failure.
		if (payInfo == null) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
				}
			});
			return;
		}

		// The SDK payment result maps to callback(0) on success and callback(1) on failure.
		YoFiSDK.pay(this, payInfo, new IFlashCallback() {
			@Override
			public void onSuccess(String msg) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:" + jsCallback + "(0)");//第一个参数为错误码
						}
					});
			}
			@Override
			public void onFailed(int errorCode) {
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
					}
				});
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void submitGameData(final String jsonStr) {
		Log.d("submitGameData", jsonStr);
		GameData gameData = new GameData();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);
			// A missing param key or any missing field throws, and then nothing is submitted.
			if (jsonObject.getString("param") != null && jsonObject.getString("param").length() > 0)
			{
				JSONObject obj = jsonObject.getJSONObject("param");
				gameData.setRoleId(obj.getString("roleId"));
				gameData.setRoleName(obj.getString("roleName"));
				gameData.setRoleLevel(obj.getInt("roleLevel"));
				// roleCreateTime is read as text and parsed to a long, e.g. "1234567890" gives
				// 1234567890L.
				gameData.setRoleCreateTime(Long.valueOf(obj.getString("roleCreateTime")));//角色创建时间（10位时间戳）
				gameData.setServerId(obj.getString("serverId"));//区服id
				gameData.setServerName(obj.getString("serverName"));//区服名
				gameData.setBattlePoint(obj.getInt("battlePoint"));//战力点
				gameData.setVipLevel(obj.getInt("vipLevel"));//vip等级
				// submitType is passed to the SDK as the second argument alongside the filled
				// GameData.
				YoFiSDK.submitGameData(gameData,obj.getInt("submitType"));
			}

		} catch (JSONException e) {
		}
	}

	@android.webkit.JavascriptInterface
	public void gameStage(final String jsonStr) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("param") != null && jsonObject.getString("param").length() > 0)
			{
				// param is read as an int stage value, e.g. {"param":3} passes 3.
				YoFiSDK.gameStage(jsonObject.getInt("param"));
			}
		} catch (JSONException e) {
		}
	}
	@android.webkit.JavascriptInterface
	public void getSDKName(final String jsonStr) {//获取SDK名称
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:" + jsCallback + "(0,YoFiSDK)");//第一个参数为错误码
				}
			});
		}
	}
	@android.webkit.JavascriptInterface
	public void getServerState(final String jsonStr) {
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		YoFiSDK.getServerState(this,new IFlashCallback() {
			@Override
			public void onSuccess(String state) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(state);
					// The result must contain state; if it does, the whole result object is passed
					// back as callback(0, result), otherwise the catch replies callback(1).
					jsonObject.getInt("state");
					final JSONObject finalJsonObject = jsonObject;
					if(jsCallback!=null && jsCallback.length() > 0) {
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:" + jsCallback + "(0,"+String.valueOf(finalJsonObject)+")");//第一个参数为错误码
							}
						});
					}
				}catch (JSONException e) {
					e.printStackTrace();
					if(jsCallback!=null && jsCallback.length() > 0) {
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
							}
						});
					}
				}
			}
			@Override
			public void onFailed(int errorCode) {
				if(jsCallback!=null && jsCallback.length() > 0) {
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:" + jsCallback + "(1)");//第一个参数为错误码
						}
					});
				}
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void eventRecord(String jsonStr) {
		Bundle param = new Bundle();
		String str = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getJSONObject("param") != null && jsonObject.getJSONObject("param").length() > 0)
			{
				JSONObject obj = jsonObject.getJSONObject("param");
				// Each param key becomes a Bundle entry except name, which becomes the event name.
				// Integer values go in with putInt and all others as strings:
				// {"name":"lvl","stage":3,"mode":"hard"} records event lvl with stage=3 and
				// mode="hard".
				Iterator<String> it = obj.keys();
				while(it.hasNext())// 遍历JSONObject
				{

					String key = it.next();
					if (key.equals("name"))
					{
						str = obj.getString("name");
					}
					else if (obj.get(key) instanceof Integer)
					{
						param.putInt(key,obj.getInt(key));
					}
					else
					{
						param.putString(key,obj.getString(key));
					}
				}
			}
			// With an empty param object the event is still recorded, with an empty name and
			// bundle; a missing param throws first and nothing is recorded.
			YoFiSDK.eventRecord(str, param);

		} catch (JSONException e) {
		}
	}

	//获取用户手机号码
	@android.webkit.JavascriptInterface
	public void getPhoneNum(final String jsonStr) {
		final String phoneNum = YoFiSDK.getPhoneNum();
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// The number is fetched before parsing and sent as callback(0,number) only
					// when non-empty, otherwise as callback(1).
					if(phoneNum!=null && phoneNum.length()>0) {
						webView.loadUrl("javascript:" + jsCallback + "(0,"+String.valueOf(phoneNum)+")");
					}else{
						webView.loadUrl("javascript:" + jsCallback + "(1)");
					}
				}
			});
		}
	}

	//获取用户年龄
	@android.webkit.JavascriptInterface
	public void getAge(final String jsonStr) {
		final int age = YoFiSDK.getAge();
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// The age is inserted as a number, e.g. callback(0,18).
					webView.loadUrl("javascript:" + jsCallback + "(0,"+age+")");
				}
			});
		}
	}

	//显示用户中心
	@android.webkit.JavascriptInterface
	public void showUserCenter(final String jsonStr) {
		YoFiSDK.showUserCenter();
	}

	//显示游戏开场图
	@android.webkit.JavascriptInterface
	public void showStartBGImage(final String jsonStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bgImageView.setVisibility(View.VISIBLE);
			}
		});
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					String javascript = "javascript:" + jsCallback + "(0)";
					webView.loadUrl(javascript);//第一个参数为错误码
				}
			});
		}
	}

	//显示客服系统
	@android.webkit.JavascriptInterface
	public void showContact(final String jsonStr) {
		JSONObject jsonObject;
		String strcallback = null;
		String strRoleId = null;
		String strRoleName = null;
		String strServerId = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			JSONObject param = jsonObject.getJSONObject("param");
			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
			if (param.getString("roleId") != null && param.getString("roleId")
					.length() > 0) {
				strRoleId = param.getString("roleId");
			}

			if (param.getString("roleName") != null && param.getString("roleName")
					.length() > 0) {
				strRoleName = param.getString("roleName");
			}

			if (param.getString("serverId") != null && param.getString("serverId")
					.length() > 0) {
				strServerId = param.getString("serverId");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		// The contact view opens only when roleId, roleName and serverId were all present and
		// non-empty in param.
		if(strRoleId!=null && strRoleName!=null && strServerId!=null) {
			YoFiSDK.showContact(strRoleId, strRoleName, strServerId);
		}
	}

	//判断是否游客
	@android.webkit.JavascriptInterface
	public void isTourist(final String jsonStr) {
		final Boolean isTourist = YoFiSDK.isTourist();
		final JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// The boolean is sent as 1 or 0, e.g. a guest gives callback(0,1).
					String istour = isTourist?"1":"0";
					String javascript = "javascript:" + jsCallback + "(0,"+istour+")";
					webView.loadUrl(javascript);//第一个参数为错误码
				}
			});
		}
	}

	//获取应用版本号
	@android.webkit.JavascriptInterface
	public void getVersion(final String jsonStr) {
		final String version = getAppVersionName(this);
		JSONObject jsonObject;
		String strcallback = null;
		try {
			jsonObject = new JSONObject(jsonStr);

			if (jsonObject.getString("callback") != null && jsonObject
					.getString("callback").length() > 0) {
				strcallback = jsonObject.getString("callback");
			}
		} catch (JSONException e) {
		}
		final String jsCallback = (strcallback != null && strcallback.length() > 0) ? strcallback : "";
		if(jsCallback!=null && jsCallback.length() > 0) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// A non-empty version name is sent as callback(0,version); an empty one,
					// including a failed lookup, gives callback(1).
					if(version!=null && version.length()>0) {
						webView.loadUrl("javascript:" + jsCallback + "(0,"+version+")");
					}else{
						webView.loadUrl("javascript:" + jsCallback + "(1)");
					}
				}
			});
		}
	}

	private String createOrderId() {
		// The order id is the MD5 hex of a fixed prefix plus the current time in milliseconds, so
		// it differs from one millisecond to the next.
		String now = new GregorianCalendar().getTimeInMillis() + "";
		String orderId = md5("abced" + now);
		return orderId;
	}
	private String md5(String string) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			// getBytes uses the platform default charset.
			byte[] btInput = string.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();

			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			// An MD5 digest is always 16 bytes, giving 32 hex characters. The unsigned shift and
			// mask take the high and low nibble even for negative bytes: (byte)0xAB is -85, -85
			// >>> 4 & 0xf is 10 and -85 & 0xf is 11, giving "ab".
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable or hashing throws.
		return null;
	}
	private Bitmap getAssetsImage(){
		AssetManager assetManager = this.getAssets();

		InputStream is;
		Bitmap bitmap=null;
		try {
			is = assetManager.open("splash_image/splash.png");
			bitmap  = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the asset can't be opened.
		return bitmap;
	}

	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * 隐藏虚拟按键，并且全屏
	 */
	protected void hideBottomUIMenu() {
		//隐藏虚拟按键，并且全屏
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			decorView.setSystemUiVisibility(uiOptions);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	// 根据Url删除缓存文件
	@Override
	public boolean deleteFile(String url) {
		// Overrides Context.deleteFile, so any deleteFile call on this activity removes
		// interceptor cache entries instead of private files. An entry is two files named md5(url)
		// plus .0 for headers and .1 for the body.
		String key = md5(url);
		File cacheFilePath = WebViewCacheInterceptorInst.getInstance().getCachePath();
		//删除头文件
		File headerFile = new File(new File(cacheFilePath.getAbsolutePath()), key + ".0");
		Boolean result = false;
		if (headerFile.isFile()) {
			if (headerFile.exists()) {
				result = headerFile.delete();
			}
		}

		//删除文件
		File file = new File(new File(cacheFilePath.getAbsolutePath()), key + ".1");
		if (file.isFile()) {
			if (file.exists()) {
				// result is true only if the header file was deleted and the body, when present,
				// was too. A deleted header with a missing body gives true; a missing header gives
				// false even though the body is still removed, since & does not short-circuit.
				result =result & file.delete();
			}
		}
		Log.d("deleteFile:", result? "true":"false   filePath:"+url);
		return result;
	}

	public void deleteDirectory() {
		WebViewCacheInterceptorInst.getInstance().clearCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed: returning false without calling super skips Activity's back handling,
		// so the back key doesn't close the game.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 获取版本号名称
	 *
	 * @param context 上下文
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// An absent or empty versionName gives "", and so does a lookup failure, since the
			// initial value is then returned.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
	public static String getMetaDataFromAppication(Activity activity, String metaKey){
		ApplicationInfo appInfo = null;
		String strUrl=null;
		try {
			// Returns the application meta-data string for metaKey, or null when there is no
			// meta-data bundle, the key is absent or the lookup throws.
			appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			if(bundle!=null) {
				return  bundle.getString(metaKey);//获取meta值
			}
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strUrl;
	}
}
