package com.sellarel.android.host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.sellarel.android.MainActivity;
import com.sellarel.android.MainApplication;
import com.sellarel.android.dbmodule.DatabaseManager;
import com.sellarel.android.fileupload.JobService;
import com.sellarel.android.language.LanguageModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for React Native's host and JS side under Robolectric, on the test class path only:
 * React Native's JS runtime and JNI bridge can't run on a JVM. It does React Native's part and no
 * more. Each host is a new app process: it takes the MainApplication that Robolectric booted from
 * the manifest, builds the ReactApplicationContext on a CatalystInstance that hands out the native
 * modules, runs queued work at once and records every call native code makes on a JS module
 * (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent, and so the view events that the
 * UIManager's event dispatcher sends), and creates the native modules and view managers of the
 * project's packages as React Native would.
 */
public final class ReactHost {

    /** One call that native code made on a JS module. */
    public static final class JsCall {
        public final String method;
        public final List<Object> args;

        JsCall(String method, Object[] args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    public final MainApplication application;
    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    public final List<JsCall> jsCalls = new ArrayList<>();
    private int nextViewTag = 2;

    public ReactHost() throws ReflectiveOperationException {
        // A new process starts without the statics that an earlier one filled.
        clearStatic(DatabaseManager.class, "instance");
        clearStatic(LanguageModule.class, "cachedPreferredLanguage");
        // Android knows these types; Robolectric's MimeTypeMap starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        WorkKeepingJobScheduler.WORK.clear();

        application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactChoreographer.initialize();
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(jsSide());

        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(application.getReactNativeHost())) {
            // React Native's own packages need its JS runtime; the project's are what is hosted.
            if (!reactPackage.getClass().getName().startsWith("com.sellarel.")) {
                continue;
            }
            for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : ((ReactPackage) reactPackage).createViewManagers(context)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
        UIManagerModule uiManager = new UIManagerModule(context, new ArrayList<>(viewManagers.values()), 0) {
            private final EventDispatcher dispatcher = new EventDispatcher(context) {
                @Override
                public void dispatchEvent(Event event) {
                    event.dispatch(context.getJSModule(RCTEventEmitter.class));
                }
            };

            @Override
            public EventDispatcher getEventDispatcher() {
                return dispatcher;
            }
        };
        modules.put(uiManager.getName(), uiManager);
        for (NativeModule module : modules.values()) {
            module.initialize();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /**
     * Starts MainActivity with the intent, and hands it to React Native as its current activity.
     * React Native's frame callbacks then post themselves anew each frame, so the main looper never
     * idles after this.
     */
    public MainActivity startActivity(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        context.onHostResume(activity);
        return activity;
    }

    /** Creates a view as React Native's UI manager does: the instance with its initial props, then its tag. */
    @SuppressWarnings("unchecked")
    public <V extends View> V createView(String managerName, Map<String, Object> props) {
        Context base = context.hasCurrentActivity() ? context.getCurrentActivity() : application;
        V view = (V) viewManagers.get(managerName).createView(new ThemedReactContext(context, base),
                props == null ? null : new ReactStylesDiffMap(Arguments.makeNativeMap(props)), null, null);
        view.setId(nextViewTag);
        nextViewTag += 2;
        return view;
    }

    /** The calls of one method that native code made on JS modules. */
    public List<JsCall> jsCalls(String method) {
        List<JsCall> calls = new ArrayList<>();
        for (JsCall call : jsCalls) {
            if (call.method.equals(method)) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Runs the work enqueued for JobService as Android would (Robolectric's JobScheduler drops it): a
     * new service for each item, then the broadcasts it sent reach their receivers.
     */
    public void runEnqueuedWork() throws ReflectiveOperationException {
        Method onHandleWork = JobService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!WorkKeepingJobScheduler.WORK.isEmpty()) {
            ServiceController<JobService> service = Robolectric.buildService(JobService.class).create();
            onHandleWork.invoke(service.get(), WorkKeepingJobScheduler.WORK.remove(0));
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CatalystInstance jsSide() {
        return (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CatalystInstance.class, ReactQueueConfiguration.class, MessageQueueThread.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                        case "getUIQueueThread":
                        case "getNativeModulesQueueThread":
                        case "getJSQueueThread":
                            return proxy;
                        case "runOnQueue":
                            ((Runnable) args[0]).run();
                            return null;
                        case "callOnQueue":
                            return CompletableFuture.completedFuture(((Callable<?>) args[0]).call());
                        case "isOnThread":
                            return true;
                        case "isDestroyed":
                        case "hasRunJSBundle":
                            return false;
                        case "getJSModule":
                            return jsModule((Class<?>) args[0]);
                        case "hasNativeModule":
                            return nativeModule(args[0]) != null;
                        case "getNativeModule":
                            return nativeModule(args[0]);
                        case "getNativeModules":
                            return modules.values();
                        default:
                            return null;
                    }
                });
    }

    private NativeModule nativeModule(Object nameOrClass) {
        if (nameOrClass instanceof String) {
            return modules.get(nameOrClass);
        }
        for (NativeModule module : modules.values()) {
            if (((Class<?>) nameOrClass).isInstance(module)) {
                return module;
            }
        }
        return null;
    }

    private Object jsModule(Class<?> jsInterface) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                    }
                    jsCalls.add(new JsCall(method.getName(), args));
                    return null;
                });
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
