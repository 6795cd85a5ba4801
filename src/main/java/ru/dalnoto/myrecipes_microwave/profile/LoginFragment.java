/*
 * Runs the login screen: it checks the typed login and password, sends them through the shared
 * client, and swaps the form for a progress panel until LoginFinishedCallback receives the answer.
 * On success the user fields go into Settings and the user's rates are imported until the
 * RATES_LOADED preference is set. After that either a pending afterLoginRun task runs or the
 * profile screen opens; on failure the form returns with a snackbar. The screen also sends
 * password reset requests, locked for a countdown after each one, and toggles password visibility.
 * Timer ticks post to the UI thread, so isBlocked and delay are only changed there.
 */
package ru.dalnoto.myrecipes_microwave.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.APIClient;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Importer;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

public class LoginFragment extends MyFragment
        implements APIClient.APIClientLoginInterface {

    private final String CLASS_NAME = "LOGIN_FRAGMENT";

    /**
     * Countdown length in ticks. With the timer's 1000 ms period this gives 60 seconds between
     * reset requests.
     */
    private final int FORGOT_INTERVAL_DELAY = 60;

    protected Timer myTimer;

    protected ConstraintLayout clLoginFormContainer;
    protected ConstraintLayout clLoginProgress;

    protected EditText edLogin, edPasswd;
    protected TextView txtErrorMessage;

    protected int fragment_idx = FragmentsManager.FRM_LOGIN;

    /**
     * True from a reset request until its countdown ends, and blocks further reset requests in the
     * meantime.
     */
    protected boolean isBlocked = false;
    /**
     * Remaining countdown ticks, counted down by the timer task and shown in txtErrorMessage.
     */
    protected int delay = 0;
    protected Handler handler = new Handler();

    protected Settings settings;
    /**
     * Task to run once after a successful login instead of opening the profile. It is passed on to
     * RegisterFragment if the user registers instead, and cleared after it runs.
     */
    protected Runnable afterLoginRun;

    public Runnable getAfterLoginRun() {
        return afterLoginRun;
    }

    public void setAfterLoginRun(Runnable afterLoginRun) {
        this.afterLoginRun = afterLoginRun;
    }

    public LoginFragment() {
        this.title_res_id = R.string.tab_profile;
        this.layout_res_id = R.layout.login;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static LoginFragment getInstance() {
        return getInstance((MainActivity) null);
    }
    public static LoginFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }
    public static LoginFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView");
        // An already logged-in user is sent to the profile screen, though this method still goes
        // on to build the login view.
        if (client.getUserID()>0) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
        }
        onShow();
        // The root view is rebuilt on every call rather than cached, so all listeners below are
        // attached anew.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Settings is built from the activity and read in onStart to prefill the login.
        settings = new Settings(activity);

        clLoginFormContainer = (ConstraintLayout) rootView.findViewById(R.id.clLoginFormContainer);
        clLoginProgress = (ConstraintLayout) rootView.findViewById(R.id.clLoginProgress);

        edLogin = (EditText) rootView.findViewById(R.id.edProfileLogin);
        edPasswd = (EditText) rootView.findViewById(R.id.edPasswd);
        txtErrorMessage = (TextView) rootView.findViewById(R.id.txtErrorMessage);
        Button btnLogin = (Button) rootView.findViewById(R.id.btnSubmitLogin);
        Button btnForgot = (Button) rootView.findViewById(R.id.btnForgotPasswd);
        Button btnRegister = (Button) rootView.findViewById(R.id.btnRegister);
        ImageView imgShowPasswd = (ImageView) rootView.findViewById(R.id.imgShowPasswd);

        edLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides any old error as soon as the user touches the field. Returning false lets
                // the field still take focus and bring up the keyboard.
                txtErrorMessage.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        edPasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                txtErrorMessage.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // Captured because inside the anonymous listeners `this` refers to the listener, not to
        // the fragment.
        final LoginFragment self = this;

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call btnSubmitLogin.onClick");

                String login = edLogin.getText().toString().trim();
                String passwd = edPasswd.getText().toString().trim();

                // Both trimmed values must be non-empty; a blank login or password shows the error
                // text and sends nothing.
                if (!login.isEmpty() && !passwd.isEmpty()) {
                    clLoginFormContainer.setVisibility(View.GONE);
                    clLoginProgress.setVisibility(View.VISIBLE);
                    txtErrorMessage.setVisibility(View.INVISIBLE);

                    // The callback is registered before login starts, so the result reaches
                    // LoginFinishedCallback on this fragment.
                    client.registerCallback(self);
                    client.setLoginData(login, passwd);
                    client.login(null);

                } else {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                    txtErrorMessage.setText(getString(R.string.login_error_message));
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call btnRegister.onClick");

                RegisterFragment registerFragment = (RegisterFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_REGISTER);
                // A pending after-login task moves to the register screen, so it also runs after
                // registration.
                if (afterLoginRun!=null)
                    registerFragment.setAfterRegisterRun(afterLoginRun );
            }
        });

        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call btnForgotPasswd.onClick");
                final String login = edLogin.getText().toString().trim();
                // A reset needs a login and no running countdown. The else branch shows the
                // no-login message for both failing cases, including while blocked.
                if (!login.isEmpty() && !isBlocked) {

                    delay = FORGOT_INTERVAL_DELAY;
                    myTimer = new Timer();
                    // Fires at once and then every second. Ticks run on the timer thread and post
                    // to the busy UI thread, so the first tick runs only after this handler has
                    // set isBlocked to true.
                    myTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                       public void run() {
                                            // Post-decrement: ticks show 59 down to 0; on the 61st
                                            // tick delay is 0, the message hides and the button
                                            // unblocks. The text comes from the activity, so the
                                            // countdown goes on while the screen is away.
                                            if (delay-- > 0)
                                                txtErrorMessage.setText(String.format(activity.getString(R.string.login_forgot_timer), delay));
                                            else {
                                                txtErrorMessage.setVisibility(View.INVISIBLE);
                                                isBlocked = false;
                                                myTimer.cancel();
                                            }
                                        }
                                    });
                                }
                            }
                            , 0, 1000
                    );


                    // Makes visible the text view that the countdown ticks write to.
                    txtErrorMessage.setVisibility(View.VISIBLE);

                    client.sendForgotPassword(login, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            MyClass.Log.d(CLASS_NAME, "call stringRequest.onResponse:" + response);
                            try {
                                JSONObject resp = new JSONObject(response);
                                int showcolor;
                                String message;
                                // A missing or false restore_status counts as failure. Success
                                // shows a green toast, failure an accent-colored one.
                                if (resp.optBoolean("restore_status", false)) {
                                    message = getString(R.string.login_forgot_send);
                                    showcolor = getResources().getColor(R.color.colorGreen1);
                                } else {
                                    message = getString(R.string.login_forgot_error);
                                    showcolor = getResources().getColor(R.color.colorAccent);
                                }
                                Utility.showToast(message, showcolor);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            MyClass.Log.d(CLASS_NAME, "call stringRequest.onErrorResponse" + error.getMessage());
                            // Network failures show the same error toast as a false
                            // restore_status, and the countdown keeps running either way.
                            Utility.showToast(activity.getString(R.string.login_forgot_error), activity.getResources().getColor(R.color.colorAccent));
                        }
                    });
                    // Set after the request is queued; the countdown task clears it when it hides
                    // the message.
                    isBlocked = true;
                } else {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                    txtErrorMessage.setText(getString(R.string.login_forgot_nologin));
                }
            }
        });

        imgShowPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(CLASS_NAME, "call imgShowPasswd.onClick");

                // toggle the password variation flag to show or hide the typed text
                int ImgRes;
                int inputType = edPasswd.getInputType();
                // For a text field, TYPE_CLASS_TEXT 0x01 with the password variation 0x80 gives
                // 0x81 (hidden). Clearing the flag gives 0x01, plain visible text, and setting it
                // again restores 0x81. The icon shows eye_outline while the text is hidden and
                // eye_off_outline while it is shown.
                if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
                    ImgRes = R.drawable.eye_outline;
                    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    ImgRes = R.drawable.eye_off_outline;
                    inputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                edPasswd.setInputType(inputType);

                ((ImageView)view).setImageResource(ImgRes);
            }
        });

        // Makes a rebuilt view start on the form, not on the progress panel.
        clLoginProgress.setVisibility(View.GONE);
        clLoginFormContainer.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onStart () {
        Log.d(CLASS_NAME, "call LoginFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(this.fragment_idx);
        // Each start prefills the last stored login and clears the password.
        edLogin.setText(settings.getRecord("user_login"));
        edPasswd.setText("");
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call LoginFragment.onBackPressed");
        // Back restores the back stack by the name ProfileFragment and reports the press as
        // handled.
        FragmentsManager.restoreBackStack("ProfileFragment");
        return true;
    }

    @Override
    public void LoginFinishedCallback(JSONObject result) {
        Log.d(CLASS_NAME, "call LoginFinishedCallback json:"+result);
        // A missing auth value counts as a failed login, since optBoolean defaults to false.
        if (result.optBoolean("auth")) {
            // Stores the account fields from the answer in Settings; the stored login later
            // prefills this form in onStart.
            settings.setRecord("user_author_id", result.optString("author_id"));
            settings.setRecord("user_login", result.optString("login"));
            settings.setRecord("user_nick", result.optString("name"));
            settings.setRecord("user_email", result.optString("email"));
            settings.setRecord("user_token", result.optString("token"));
            activity.getUserInfo();

            // The rates request is asynchronous, so the navigation below does not wait for it.
            loadUserAllRates();

            if (this.afterLoginRun!=null) {
                Log.d(CLASS_NAME, "run afterLoginRun");
                this.afterLoginRun.run();

                // Cleared so that a later login on this fragment falls back to the profile screen
                // instead of repeating the task.
                this.afterLoginRun = null;
            } else {
                Log.d(CLASS_NAME, "switch to FRM_PROFILE");
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
            }
        } else {
            clLoginFormContainer.setVisibility(View.VISIBLE);
            clLoginProgress.setVisibility(View.GONE);
            // Sets the user id to -1, so the getUserID() > 0 check in onCreateView treats the user
            // as logged out.
            client.setUserID(-1);
            Utility.showSnackbar(rootView, activity.getString(R.string.login_loginpass_error), activity.getResources().getColor(R.color.colorAccent));
        }
    }

    private void loadUserAllRates() {
        Log.d(CLASS_NAME, "call loadUserAllRates");
        final MyApplication myapp = ((MyApplication)getActivity().getApplicationContext());
        // RATES_LOADED equal to 1 means the rates were imported before, so no request is made. Any
        // other value, including the default 0 when the key is absent, fetches them.
        if (myapp.getPreferences().getInt("RATES_LOADED", 0) != 1) {
            client.getAllMyRates(new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    Log.d(CLASS_NAME, "call getAllMyRates.onResponse:" + response);
                    // The import runs on a new thread so that database work stays off the UI
                    // thread, where Volley delivers responses.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            Importer impo = new Importer(activity, myapp.dbo.reopenDataBase());
                            impo.importUserRates(response);

                            SharedPreferences.Editor prefsEditor = myapp.getPreferences().edit();
                            // The flag is set only after importUserRates returns. A fetch that
                            // ends in onErrorResponse leaves it unset, so the next login tries
                            // again.
                            prefsEditor.putInt("RATES_LOADED", 1);
                            prefsEditor.apply();
                        }
                    };
                    Thread thr = new Thread(task);
                    thr.start();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Utility.showToast(activity.getString(R.string.init_network_error), activity.getResources().getColor(R.color.colorAccent));
                    MyClass.Log.d(CLASS_NAME, "call getAllMyRates.onErrorResponse" + error.getMessage());
                }
            });
        }

    }
}
