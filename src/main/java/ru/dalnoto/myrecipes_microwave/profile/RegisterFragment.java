/*
 * A registration screen that collects email, nick, login and a password typed twice, then creates
 * an account through the shared API client. The email, nick and login fields are each checked with
 * the server when they lose focus, and the results are kept in the isXOk flags, the lastX values
 * and the lastXDw icon ids. The submit button runs local checks in a fixed order, then reads those
 * flags before it sends the request. The result comes back through RegisterFinishedCallback, which
 * stores the returned user data in Settings and then either runs a caller-supplied Runnable or
 * opens the profile screen. The needReset flag decides whether onStart clears the fields, and
 * restoring saved state turns that clearing off.
 */
package ru.dalnoto.myrecipes_microwave.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyInputFilter;
import ru.dalnoto.myrecipes_microwave.classes.APIClient;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

/**
 * Implements the API client's register interface so that the client can hand the registration
 * result back to this fragment through RegisterFinishedCallback.
 */
public class RegisterFragment extends MyFragment implements APIClient.APIClientRegisterInterface {
    private static final String CLASS_NAME = "REGISTER_FRAGMENT";

    /**
     * Each minimum is compared with the trimmed text on submit. For example, a four-character
     * login fails because 4 < MIN_LOGIN_LENGTH.
     */
    public static final int MIN_PASSWD_LENGTH = 6;
    public static final int MIN_LOGIN_LENGTH = 5;
    public static final int MIN_NICK_LENGTH = 3;


    protected EditText edEmail;
    protected EditText edNick;
    protected EditText edLogin;
    protected EditText edPasswd;
    protected EditText edPasswd2;

    protected TextView txtErrorMessage;

    protected Settings settings;

    /**
     * Starts true, so the first onStart clears the form. It becomes false after a reset or a state
     * restore, and true again after a successful registration.
     */
    protected boolean needReset = true;

    /**
     * Passed to FragmentsManager.setCurFragment in onStart.
     */
    protected int fragment_idx = FragmentsManager.FRM_REGISTER;

    /**
     * The flags start true, so a field that was never checked does not block submit. Only a server
     * count above zero, or an email that fails local validation, sets a flag to false.
     */
    protected boolean isEmailOk = true;
    protected boolean isNickOk = true;
    protected boolean isLoginOk = true;
    
    /**
     * The last value checked for each field. Leaving a field with the same text again reuses the
     * cached icon and sends no new request.
     */
    protected String lastEmail = "";
    protected String lastNick = "";
    protected String lastLogin = "";

    /**
     * Drawable id for the right-hand icon of each field, where 0 means no icon.
     */
    protected int lastEmailDw = 0;
    protected int lastNickDw = 0;
    protected int lastLoginDw = 0;

    /**
     * Optional action run once after a successful registration, in place of opening the profile
     * screen. It is cleared after it runs and when the close icon is pressed.
     */
    protected Runnable afterRegisterRun;

    public Runnable getAfterRegisterRun() {
        return afterRegisterRun;
    }

    public void setAfterRegisterRun(Runnable afterRegisterRun) {
        this.afterRegisterRun = afterRegisterRun;
    }

    /**
     * Swapped with clLoginProgress while a registration request is pending.
     */
    protected ConstraintLayout clLoginFormContainer;
    protected ConstraintLayout clLoginProgress;

    /**
     * Fills the inherited fields with this screen's title string, the register layout and the main
     * tab layout.
     */
    public RegisterFragment() {
        title_res_id = R.string.tab_profile;
        layout_res_id = R.layout.register;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static RegisterFragment getInstance() {
        // The cast picks the MainActivity overload, because a bare null would match both the
        // MainActivity and the MyFragment overloads and fail to compile.
        return getInstance((MainActivity)null);
    }

    /**
     * Arguments are an empty Bundle, and the activity is stored directly on the instance rather
     * than in the arguments.
     */
    public static RegisterFragment getInstance(MainActivity activity) {
        
        Bundle bundle = new Bundle();

        RegisterFragment instance = new RegisterFragment();
        instance.setArguments(bundle);
        instance.activity = activity;

        return instance;
    }

    /**
     * Same as the activity variant, but it records a parent fragment and leaves activity unset.
     */
    public static RegisterFragment getInstance(MyFragment parent) {
        
        Bundle bundle = new Bundle();
        RegisterFragment instance = new RegisterFragment();
        instance.setArguments(bundle);
        instance.parent = parent;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call RegisterFragment.onCreate savedInstanceState:" + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    // view is ready
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        Log.d(CLASS_NAME, "call RegisterFragment.onCreateView rootView:" + rootView);

        // onShow runs before inflation. It only touches the activity's navigation menu, so it
        // needs no view from this fragment.
        onShow();

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        clLoginFormContainer = rootView.findViewById(R.id.clLoginFormContainer);
        clLoginProgress = rootView.findViewById(R.id.clLoginProgress);

        edEmail = rootView.findViewById(R.id.edProfileEmail);
        edNick = rootView.findViewById(R.id.edProfileNick);
        edLogin = rootView.findViewById(R.id.edProfileLogin);
        edPasswd = rootView.findViewById(R.id.edPasswd);
        edPasswd2 = rootView.findViewById(R.id.edPasswd2);

        txtErrorMessage = rootView.findViewById(R.id.txtErrorMessage);

        ImageView imgClose = rootView.findViewById(R.id.imgRegClose);
        ImageView imgShowPasswd = rootView.findViewById(R.id.imgShowPasswd);
        Button btnSubmit = rootView.<Button>findViewById(R.id.btnSubmitLogin);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dropping the pending action here keeps it from firing after a later, unrelated
                // registration.
                afterRegisterRun = null;

                FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);

            }
        });

        imgShowPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(CLASS_NAME, "call imgShowPasswd.onClick");

                int passwdInputType = edPasswd.getInputType();
                int iconResID = R.drawable.eye_off_outline;
                // When the password variation bit is clear, the text is visible, so the bit is set
                // and the open-eye icon is shown. Otherwise the bit is cleared and the crossed-out
                // icon is shown.
                if ((passwdInputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
                    // hide
                    passwdInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    iconResID = R.drawable.eye_outline;
                } else {
                    // show
                    passwdInputType &= ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                // Both password fields get the same input type, so they are always shown or hidden
                // together.
                edPasswd.setInputType(passwdInputType);
                edPasswd2.setInputType(passwdInputType);

                ImageView imgEye=(ImageView)view;
                imgEye.setImageResource(iconResID);

            }
        });

        // Acts only when the field loses focus with non-empty text. Gaining focus, or leaving the
        // field empty, removes the status icon and hides the error text.
        edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View field, boolean hasFocus) {
                
                EditText et = (EditText) field;
                String value = et.getText().toString();
    
                if (!hasFocus && !value.isEmpty()) {

                    // Text unchanged since the last check: the cached icon is shown again and no
                    // request is made.
                    if (!lastEmail.equals(value)) {

                        // Only addresses that pass the local format check are sent to the server.
                        if (EmailValidator.getInstance().isValid(value)) {

                            // Set before the asynchronous reply, so a false left over from an
                            // earlier invalid address does not stay while the request is pending.
                            isEmailOk = true;

                            // The reply arrives later on the listeners below, which update
                            // isEmailOk and the icon after this handler has returned.
                            client.checkUniqueField("email", value, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String responseStr) {

                                    Log.d(CLASS_NAME, "call edEmail.checkUniqueField.onResponse:" + responseStr);
                                    try {

                                        JSONObject json = new JSONObject(responseStr);

                                        // A reply without a success status changes nothing, so
                                        // isEmailOk stays true and no icon is set.
                                        if (json.optString("status").equalsIgnoreCase("success")) {

                                            lastEmailDw = R.drawable.check;
                                            isEmailOk = true;

                                            // cnt is the number of existing matches. For example,
                                            // cnt 1 gives the exclamation icon, a false flag and a
                                            // toast, while cnt 0 keeps the check icon. A missing
                                            // cnt throws, which skips the icon update.
                                            int cnt = json.getInt("cnt");

                                            if (cnt > 0) {

                                                isEmailOk = false;

                                                lastEmailDw = R.drawable.exclamation;

                                                Utility.showToast(activity.getString(R.string.register_email_exists), activity.getResources().getColor(R.color.colorAccent));
                                            }

                                            // The mail icon on the left is always kept, and only
                                            // the right-hand status icon changes.
                                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError responseError) {

                                    Log.d(CLASS_NAME, "call edEmail.checkUniqueField.onErrorResponse" + responseError.getMessage());

                                    // A failed request counts as acceptable and clears the icon,
                                    // so a network error does not block submit.
                                    isEmailOk = true;

                                    lastEmailDw = 0; 
                                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);

                                }
                            });

                        } else {

                            // An invalid address gets the exclamation icon, a toast and a false
                            // flag, and no server request is made.
                            lastEmailDw = R.drawable.exclamation; 
                            et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);

                            Utility.showToast(activity.getString(R.string.register_email_invalid),activity.getResources().getColor(R.color.colorAccent));

                            isEmailOk = false;
                        }

                        // Recorded for both valid and invalid addresses. Leaving the field again
                        // with the same invalid text shows the exclamation icon again without
                        // another toast.
                        lastEmail = value;
    
                    } else {

                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, lastEmailDw, 0);

                    }

                } else {

                    // Reached when the field gains focus or when the value is empty.
                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_ru, 0, 0, 0);

                    txtErrorMessage.setVisibility(View.INVISIBLE);
                    
                }

            }
        });

        // Same pattern as email, but there is no local format check. Every new non-empty nick is
        // sent to the server as the field "name".
        edNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View field, boolean hasFocus) {
                
                EditText et = (EditText) field;
                String value = et.getText().toString();
    
                if (!hasFocus && !value.isEmpty()) {

                    if (!lastNick.equals(value)) {

                        client.checkUniqueField("name", value, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String responseStr) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + responseStr);
                                try {

                                    JSONObject json = new JSONObject(responseStr);

                                    if (json.optString("status").equalsIgnoreCase("success")) {

                                        lastNickDw = R.drawable.check;

                                        // isNickOk is not reset before the request, so until this
                                        // reply arrives it keeps the result of the previous check.
                                        isNickOk = true;

                                        int cnt = json.getInt("cnt");

                                        if (cnt > 0) {

                                            lastNickDw = R.drawable.exclamation;

                                            isNickOk = false;

                                            Utility.showToast(activity.getString(R.string.register_nick_exists), activity.getResources()
                                                    .getColor(R.color.colorAccent));
                                        }

                                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError responseError) {

                                Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + responseError.getMessage());

                                isNickOk = true;
                                lastNickDw = 0;
                                et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);

                            }
                        });

                        // Recorded as soon as the request is sent, before any reply arrives.
                        lastNick = value;

                    } else {

                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, lastNickDw, 0);

                    }

                } else {

                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.panda, 0, 0, 0);

                    txtErrorMessage.setVisibility(View.INVISIBLE);
                    
                }

            }
        });

        // Same pattern as nick, but the value is checked as the field "login".
        edLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View field, boolean hasFocus) {
                
                EditText et = (EditText) field;
                String value = et.getText().toString();
    
                if (!hasFocus && !value.isEmpty()) {

                    if (!lastLogin.equals(value)) {
                        
                        client.checkUniqueField("login", value, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String responseStr) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + responseStr);
                                try {

                                    JSONObject json = new JSONObject(responseStr);

                                    if (json.optString("status").equalsIgnoreCase("success")) {

                                        lastLoginDw = R.drawable.check;

                                        isLoginOk = true;

                                        int cnt = json.getInt("cnt");

                                        if (cnt > 0) {

                                            lastLoginDw = R.drawable.exclamation;

                                            isLoginOk = false;

                                            Utility.showToast(activity.getString(R.string.register_login_exists), activity.getResources()
                                                    .getColor(R.color.colorAccent));
                                        }

                                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError responseError) {

                                Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + responseError.getMessage());

                                isLoginOk = true;
                                lastLoginDw = 0;
                                et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);

                            }
                        });

                        lastLogin = value;

                    } else {

                        et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, lastLoginDw, 0);

                    }

                } else {

                    et.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_outline, 0, 0, 0);

                    txtErrorMessage.setVisibility(View.INVISIBLE);
                    
                }

            }
        });

        // The password fields run no checks. Any focus change only hides the error text.
        edPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                txtErrorMessage.setVisibility(View.INVISIBLE);
            }
        });

        edPasswd2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                txtErrorMessage.setVisibility(View.INVISIBLE);
            }
        });


        edEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The existing filters are copied into an array one slot longer, so they are kept and
        // MyInputFilter runs last.
        InputFilter [] filters=edNick.getFilters();
        InputFilter [] newFilters=new InputFilter[filters.length+1];
        System.arraycopy(filters,0,newFilters,0,filters.length);
        newFilters[filters.length]=new MyInputFilter(getString(R.string.profile_nick_chars),true);        
        edNick.setFilters(newFilters);

        // Captured because, inside the anonymous listener, this refers to the listener and not the
        // fragment.
        RegisterFragment self = this;
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                Log.d(CLASS_NAME, "call btnSubmitRegister.onClick");

                // All values are trimmed first, so a nick entered as " ab " counts as 2 characters
                // and fails the minimum of 3.
                String email = edEmail.getText().toString().trim();
                String nick = edNick.getText().toString().trim();
                String login = edLogin.getText().toString().trim();
                String passwd = edPasswd.getText().toString().trim();
                String passwd2 = edPasswd2.getText().toString().trim();

                txtErrorMessage.setVisibility(View.INVISIBLE);

                // validate fields

                if(email.isEmpty() || nick.isEmpty() || login.isEmpty() || passwd.isEmpty() || passwd2.isEmpty()) {
                        // If any field is empty, only this generic message is shown and every
                        // other check is skipped.
                        txtErrorMessage.setText(R.string.register_error_message);
                        txtErrorMessage.setVisibility(View.VISIBLE);
                } else {


                    // Checks run in this order, and the first failure shows its message and
                    // focuses its field. With nick "ab" and a short login, only the nick message
                    // appears.
                    if (!EmailValidator.getInstance().isValid(email)) {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_email_invalid);

                        edEmail.requestFocus();

                    } else if (nick.length() < MIN_NICK_LENGTH) {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        // String.format puts the minimum length into the resource text.
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_nick_is_short), MIN_NICK_LENGTH));

                        edNick.requestFocus();

                    } else if (login.length() < MIN_LOGIN_LENGTH) {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_login_is_short), MIN_LOGIN_LENGTH));

                        edLogin.requestFocus();

                    } else if (passwd.length() < MIN_PASSWD_LENGTH) {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(String.format(activity.getString(R.string.register_passwd_is_short), MIN_PASSWD_LENGTH));

                        edPasswd.requestFocus();                    

                    } else if (!passwd.equals(passwd2)) {

                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_passwd_not_equals);

                        // A mismatch focuses the first password field.
                        edPasswd.requestFocus();

                    } else if (!isEmailOk || !isNickOk || !isLoginOk) {

                        // The server-check flags are read last. A check that has not finished yet
                        // leaves the value the flag had before that check.
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_fields_invalid);

                    } else {

                        // The form stays hidden behind the progress view until
                        // RegisterFinishedCallback shows it again or leaves this screen.
                        clLoginFormContainer.setVisibility(View.GONE);
                        clLoginProgress.setVisibility(View.VISIBLE);

                        txtErrorMessage.setVisibility(View.INVISIBLE);

                        // The callback is registered before the request is sent, so the result is
                        // delivered to this fragment.
                        client.registerCallback(self);
                        client.register(email, nick, login, passwd);

                    }

                }

            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call RegisterFragment.onStart");
        super.onStart();
        // Marks this fragment as current, then clears the fields only if needReset is set.
        FragmentsManager.setCurFragment(fragment_idx);
        resetFields();
    }

    @Override
    public void onShow() {
        
        super.onShow();
        
        // Highlights the profile entry in the navigation drawer while the register screen is
        // shown.
        activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);
                
    }

    @Override
    public boolean onBackPressed() {
        
        Log.d(CLASS_NAME, "call RegisterFragment.onBackPressed");

        // Back is always handled here by passing the LoginFragment tag to
        // FragmentsManager.restoreBackStack.
        FragmentsManager.restoreBackStack("LoginFragment");

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(CLASS_NAME, "call RegisterFragment.onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The keys must match the ones read in onActivityCreated. Both password entries are saved
        // along with the other fields.
        outState.putString("edEmail", edEmail.getText().toString());
        outState.putString("edNick", edNick.getText().toString());
        outState.putString("edLogin", edLogin.getText().toString());
        outState.putString("edPasswd", edPasswd.getText().toString());
        outState.putString("edPasswd2", edPasswd2.getText().toString());

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call RegisterFragment.onViewStateRestored inState:" + savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        Log.d(CLASS_NAME, "call RegisterFragment.onActivityCreated savedInstanceState:" + state);
        super.onActivityCreated(state);

        // The saved text is restored here, after the view exists, and onStart keeps it. Setting
        // the text changes the contents but does not trigger the focus-based server checks.
        if (state != null) {

            // Stops the following onStart from clearing the restored text.
            needReset = false;

            edEmail.setText(state.getString("edEmail"));
            edNick.setText(state.getString("edNick"));
            edLogin.setText(state.getString("edLogin"));
            edPasswd.setText(state.getString("edPasswd"));
            edPasswd2.setText(state.getString("edPasswd2"));

        }

    }   

    private void resetFields() {

        // A one-shot clear: the flag is turned off afterwards, so later starts keep whatever was
        // typed.
        if (needReset) {

            edEmail.setText("");
            edNick.setText("");
            edLogin.setText("");
            edPasswd.setText("");
            edPasswd2.setText("");

            needReset = false;
        }
    }

    @Override
    public void RegisterFinishedCallback(JSONObject json) {
        
        Log.d(CLASS_NAME, "call RegisterFinishedCallback status:" + json.optString("status"));

        // Only the exact status "error" counts as a failure. Any other status, including a missing
        // one, is handled as a success.
        if (json.optString("status").equals("error")) { // error

            // The message defaults to the unknown error. Type "net" or "server" picks a specific
            // message, and any other type keeps the default.
            int msg_res_id = R.string.register_unknow_error;
            String error_type = json.optString("type");

            switch (error_type) {
                case "net":
                    msg_res_id = R.string.register_net_error;

                    break;
                case "server":
                    msg_res_id = R.string.register_server_error;

                    break;
            }

            // The form is shown again with the message, so the user can correct the input and
            // resubmit.
            clLoginFormContainer.setVisibility(View.VISIBLE);
            clLoginProgress.setVisibility(View.GONE);

            txtErrorMessage.setVisibility(View.VISIBLE);
            txtErrorMessage.setText(msg_res_id);

        } else { 

            // Makes the next start of this fragment clear the form.
            needReset = true;

            // optString turns a missing key into an empty string, so absent fields are stored as
            // empty records.
            settings = new Settings(activity);
            settings.setRecord("user_author_id", json.optString("author_id"));
            settings.setRecord("user_login", json.optString("login"));
            settings.setRecord("user_nick", json.optString("name"));
            settings.setRecord("user_email", json.optString("email"));
            settings.setRecord("user_token", json.optString("token"));

            activity.getUserInfo();

            // The pending action runs once and is then cleared. Without one, the profile fragment
            // is opened instead.
            if (afterRegisterRun != null) {

                Log.d(CLASS_NAME, "run afterRegisterRun");
                afterRegisterRun.run();
                afterRegisterRun = null;

            } else {

                Log.d(CLASS_NAME, "switch to FRM_PROFILE");
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);

            }

        }

    }

}
