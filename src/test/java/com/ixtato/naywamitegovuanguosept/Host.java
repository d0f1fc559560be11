/*
 * Backs the screen tests with static state that the other helpers share. bindServices has to run
 * before a screen opens: it builds one AudioService and one AudioCacheService and registers them
 * as the binders for the screens' bind intents. runStartedServices then hands that same
 * AudioService every intent the screens start, so bound calls and started commands act on a single
 * object, and it builds a fresh playlist-manager service for each of their intents. serve starts a
 * real HTTP server on a fixed port, which callers must stop. freshBroadcasts replaces the
 * process-wide LocalBroadcastManager by reflection.
 */
package com.ixtato.naywamitegovuanguosept;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the screens under Robolectric: binds their services, runs the
 * services they start, and serves localhost:8765.
 */
final class Host {
	/**
	 * Null until bindServices runs; while it is null, runStartedServices drops AudioService
	 * intents without handling them.
	 */
	static AudioService audioService;
	static AudioCacheService cacheService;

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the services the screens bind, as bindService would find them. */
	static void bindServices() {
		Application app = app();
		// One instance answers both bind actions, so a screen reaches the same object that the
		// tests read through this field.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		for (String action : new String[] {"START", "PLAY"}) {
			// The shadow finds this binder only when the screen's bind intent matches this one,
			// that is, the same action with no data and the same component.
			Intent intent = new Intent("com.ixtato.naywamitegovuanguosept.audio.action." + action, null, app, AudioService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, AudioService.class), audioService.onBind(intent));
		}
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache service is bound by a plain component intent that carries no action.
		Intent intent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(intent));
	}

	/** Hands every started intent to its service, as the system would, until none is left. */
	static void runStartedServices() {
		Intent intent;
		// Idling first runs pending looper work, so services that work starts are already queued
		// when the loop reads them.
		idle();
		// Intents started while another intent is being handled are picked up by the same loop,
		// which ends only when the queue is empty.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// The start id is always 1.
			if (name.equals(AudioService.class.getName()) && audioService != null)
				audioService.onStartCommand(intent, 0, 1);
			else if (name.equals(Audio578257_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio578257_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(Audio578260_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio578260_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(Audio578255_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio578255_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			// Delivers what the handled intent posted, such as broadcasts, before the next intent
			// is taken.
			idle();
		}
	}

	/**
	 * Runs only the tasks already due; the clock does not move.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title text of each row the list shows. */
	static List<String> rowTitles(RecyclerView list) {
		// An exact 480 by 2000 measure and layout makes the RecyclerView create its rows. Only
		// rows that fit in that height become children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	/**
	 * Serves the stream, its status page, the M3U playlist and its two tracks on localhost:8765.
	 * statusPage is the body of /7.html; null answers 404.
	 */
	static HttpServer serve(final String statusPage) throws IOException {
		return serve(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Only the path is matched; any query string is ignored.
				String path = exchange.getRequestURI().getPath();
				byte[] body = null;
				String type = "audio/wav";
				if (path.equals("/list.m3u")) {
					// Two entries: the first is a relative file name and the second an absolute
					// URL on the same server.
					body = ("#EXTM3U\n#EXTINF:1,Served Low\nserved_low.wav\n"
							+ "#EXTINF:1,Served High\nhttp://localhost:8765/served_high.wav\n").getBytes("UTF-8");
					type = "audio/x-mpegurl";
				} else if (path.equals("/7.html") && statusPage != null) {
					body = ("<html><body>" + statusPage + "</body></html>").getBytes("UTF-8");
					type = "text/html";
				} else if (path.equals("/stream") || path.endsWith(".wav")) {
					body = asset("Audio578257/playlist_1018601_612866_578257/tone_low.wav");
				}
				exchange.getResponseHeaders().add("Content-Type", type);
				// A body length of -1 tells HttpExchange that no body follows, which is used for
				// the 404 answer given to every other path.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				if (body != null)
					out.write(body);
				out.close();
			}
		});
	}

	/** Serves localhost:8765 with the given handler. */
	static HttpServer serve(HttpHandler handler) throws IOException {
		// Fixed loopback port with the default backlog (0). A second server cannot bind while one
		// is still running, so each test has to stop its server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", handler);
		// With no executor set, requests are handled on the thread that start creates, not on the
		// test thread.
		server.start();
		return server;
	}

	/** LocalBroadcastManager is one per process: drops the receivers earlier tests left registered. */
	static void freshBroadcasts() throws Exception {
		// Setting the static mInstance field to null makes the next getInstance call build a new
		// manager that has no receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static byte[] asset(String path) throws IOException {
		InputStream in = app().getAssets().open(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads to the end of the stream in 4096-byte chunks.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
