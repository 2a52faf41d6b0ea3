/*
 * Native login form inflated from R.layout.login into this layout. Text watchers copy each field's
 * full text into username and password on every change. The button click sends both values to
 * JavaScript as an onLoginButtonPress event addressed to this view's id, the event
 * NativeLoginManager declares.
 */
package com.sellarel.android.nativelogin;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.sellarel.android.R;

public class NativeLoginView extends LinearLayout {
    /**
     * These stay null until the user edits the matching field, so the event carries null for a
     * field that was never touched.
     */
    private String username, password;

    public NativeLoginView(Context context) {
        super(context);
        // Must run before initListeners, which looks up the inflated children by id.
        inflate(context, R.layout.login, this);
        initListeners();
    }

    public void initListeners() {
        EditText usernameField = findViewById(R.id.username);
        EditText passwordField = findViewById(R.id.password);

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s holds the field's whole current text, not just the changed part.
                username = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(view -> {
            final WritableMap event = Arguments.createMap();
            event.putString("username", username);
            event.putString("password", password);
            // The cast holds because NativeLoginManager builds the view with a ThemedReactContext.
            ReactContext reactContext = (ReactContext) getContext();
            // The view id tells React Native which JS component receives the event.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(this.getId(), "onLoginButtonPress", event);
        });
    }
}
