/*
 * Shows and edits the signed-in user's profile: nick, email, an optional new password, and logout.
 * onCreateView binds the views and wires the listeners. When the nick or email field loses focus,
 * an asynchronous uniqueness check runs through client.checkUniqueField, and its result is cached
 * in lastNick/lastEmail, lastNickDw/lastEmailDw and isNickOk/isEmailOk, which the save button
 * later reads. Save validates locally, registers this fragment as the client callback and calls
 * client.saveProfile; ProfileSavedCallback then restores the form and writes nick and email to
 * Settings on success. onStart sends the user to login when no user id is stored, otherwise it
 * fills the form from Settings.
 */
package ru.dalnoto.myrecipes_microwave.profile;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.InputFilter;
import android.text.InputType;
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

public class ProfileFragment extends MyFragment implements APIClient.APIClientProfileInterface {
    /**
     * Passed to FragmentsManager.setCurFragment in onStart so the manager knows this screen is
     * current.
     */
    protected int fragment_idx = FragmentsManager.FRM_PROFILE;
    private static final String CLASS_NAME = "PROFILE_FRAGMENT";
    protected Settings settings;

    /**
     * Both flags start true so saving is not blocked before any uniqueness check has run; a failed
     * network check also resets them to true, leaving the final decision to saveProfile's reply.
     */
    protected boolean isEmailOk = true;
    protected boolean isNickOk = true;
    /**
     * Last nick/email text that was checked; losing focus again with the same text reuses the
     * cached icon instead of sending another request.
     */
    protected String lastEmail = "";
    protected String lastNick = "";
    /**
     * Drawable resource ids shown at the right end of the field for the last check; 0 means no
     * icon.
     */
    protected int lastEmailDw = 0;
    protected int lastNickDw = 0;

    protected ConstraintLayout clProfileContainer;
    protected ConstraintLayout clProfileProgress;

    protected TextView txtUserID;
    protected ImageView imgProfileAvatar;
    protected EditText edLogin;
    protected EditText edNick;
    protected EditText edEmail;
    protected EditText edPasswd;
    protected EditText edPasswd2;
    protected TextView txtErrorMessage;

    /**
     * Only sets the title, layout and tab index that MyFragment uses; views are bound later in
     * onCreateView.
     */
    public ProfileFragment() {
        this.title_res_id = R.string.tab_profile;
        this.layout_res_id = R.layout.profile;
        this.tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static ProfileFragment getInstance() {
        // The cast picks the MainActivity overload, so the fragment starts with a null activity
        // until one is assigned.
        return getInstance((MainActivity) null);
    }

    public static ProfileFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        // Unlike the overload below, this one sets activity rather than parent.
        fragment.activity = activity;

        return fragment;
    }

    public static ProfileFragment getInstance(MyFragment myparent) {
        Bundle args = new Bundle();

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        fragment.parent = myparent;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "ProfileFragment.onCreateView");

        // Runs before the view is built; onShow dereferences activity.navigationView, so activity
        // must already be set.
        this.onShow();

        // An already inflated rootView is reused, so the lookups below rebind to the same views
        // and replace their listeners.
        if (this.rootView==null) this.rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A new Settings is made from the activity on every onCreateView; onStart and the
        // callbacks read through it.
        settings = new Settings(this.activity);

        clProfileContainer = rootView.findViewById(R.id.clProfileContainer);
        clProfileProgress = rootView.findViewById(R.id.clProfileProgress);
        txtUserID = rootView.findViewById(R.id.txtUserID);
        imgProfileAvatar = rootView.findViewById(R.id.imgProfileAvatar);
        edLogin = rootView.findViewById(R.id.edProfileLogin);
        edNick = rootView.findViewById(R.id.edProfileNick);
        edEmail = rootView.findViewById(R.id.edProfileEmail);
        edPasswd = rootView.findViewById(R.id.edNewPasswd);
        edPasswd2 = rootView.findViewById(R.id.edNewPasswd2);
        ImageView imgShowPasswd2 = rootView.findViewById(R.id.imgShowPasswd2);
        Button btnSaveProfile = rootView.findViewById(R.id.btnSaveProfile);
        Button btnLogout = rootView.findViewById(R.id.btnLogout);
        txtErrorMessage = rootView.findViewById(R.id.txtProfileErrorMessage);

        imgProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call imgProfileAvatar.onClick");

            }
        });

        // Toggles password visibility for both password fields at once, using only edPasswd's
        // current state as the source.
        imgShowPasswd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call imgShowPasswd.onClick");
                int inputType;
                int newResId;
                inputType = edPasswd.getInputType();
                // Masks out everything but the password variation bit; 0 means the text is
                // currently shown in plain form.
                inputType = inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD;
                if (inputType==0) {
                    newResId = R.drawable.eye_outline;
                    inputType = edPasswd.getInputType();
                    // Setting the bit hides the text again and shows the open-eye icon; the else
                    // branch clears the bit and shows the crossed-eye icon.
                    inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                } else {
                    newResId = R.drawable.eye_off_outline;
                    inputType = edPasswd.getInputType();
                    inputType = inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                edPasswd.setInputType(inputType);
                // Both fields get the type derived from edPasswd, so they stay in the same mode
                // even if edPasswd2 had differed.
                edPasswd2.setInputType(inputType);

                ImageView img = (ImageView) v;
                img.setImageResource(newResId);
            }
        });

        // The check runs only when focus is lost with non-empty text; gaining focus or leaving the
        // field empty clears the icon and hides the error line.
        edNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final EditText et = (EditText) view;
                final String nick = et.getText().toString();
                if ((!hasFocus)&&(!nick.isEmpty())) {
                    // The text matches the last checked nick, so the cached icon is restored
                    // without a request.
                    if (lastNick.equals(nick)) {
                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                    } else {
                        // The reply arrives asynchronously; lastNick is set below right away,
                        // before the reply, so the flags and icon change later, when it comes in.
                        client.checkUniqueField("name", nick, true, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);

                                try {
                                    JSONObject json = new JSONObject(response);
                                    String status = json.optString("status");
                                    // Only a "success" status updates the flags and icon; any
                                    // other status leaves them as they were.
                                    if (status.equalsIgnoreCase("success")) {
                                        lastNickDw = R.drawable.check;
                                        isNickOk = true;
                                        // cnt is the server's match count; with cnt 0 the field
                                        // keeps the check icon and isNickOk true, with cnt 1 it
                                        // gets the exclamation icon, isNickOk false and a toast. A
                                        // missing cnt throws here after lastNickDw and isNickOk
                                        // were already set to the success values.
                                        int cnt = json.getInt("cnt");
                                        if (cnt > 0) {
                                            lastNickDw = R.drawable.exclamation;
                                            isNickOk = false;
                                            Utility.showToast(activity.getString(R.string.register_nick_exists), activity.getResources().getColor(R.color.colorAccent));
                                        }
                                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                // A network or server failure clears the icon and treats the nick
                                // as acceptable, so saving is not blocked by an unreachable check.
                                isNickOk = true;
                                lastNickDw = 0;
                                et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastNickDw, 0);
                            }
                        });
                    }
                    lastNick = nick;
                } else {
                    et.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                }
            }
        });

        edEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                final EditText et = (EditText) view;
                // The email is trimmed before comparing and checking, while the nick listener
                // compares the raw text.
                final String email = et.getText().toString().trim();
                if ((!hasFocus)&&(!email.isEmpty())) {
                    if (lastEmail.equals(email)) {
                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                    } else {
                        final EmailValidator validator = EmailValidator.getInstance();
                        // Format is checked locally first; an invalid address gets the exclamation
                        // icon and isEmailOk false without any request.
                        if (!validator.isValid(email)) {
                            lastEmailDw = R.drawable.exclamation;
                            et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                            Utility.showToast(activity.getString(R.string.register_email_invalid), activity.getResources().getColor(R.color.colorAccent));
                            isEmailOk = false;
                        } else {
                            isEmailOk = true;
                            client.checkUniqueField("email", email, true, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(CLASS_NAME, "call checkUniqueField.onResponse:" + response);

                                    try {
                                        JSONObject json = new JSONObject(response);
                                        String status = json.optString("status");
                                        if (status.equalsIgnoreCase("success")) {
                                            lastEmailDw = R.drawable.check;
                                            isEmailOk = true;
                                            int cnt = json.getInt("cnt");
                                            if (cnt > 0) {
                                                isEmailOk = false;
                                                lastEmailDw = R.drawable.exclamation;
                                                Utility.showToast(activity.getString(R.string.register_email_exists), activity.getResources().getColor(R.color.colorAccent));
                                            }
                                            et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.d(CLASS_NAME, "call checkUniqueField.onErrorResponse" + error.getMessage());
                                    isEmailOk = true;
                                    lastEmailDw = 0;
                                    et.setCompoundDrawablesWithIntrinsicBounds(0, 0, lastEmailDw, 0);
                                }
                            });
                        }
                        // Recorded for both valid and invalid addresses, so refocusing and leaving
                        // with the same invalid text reuses the exclamation icon without
                        // validating again.
                        lastEmail = email;
                    }
                } else {
                    et.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    txtErrorMessage.setVisibility(View.INVISIBLE);
                }
            }});

        // Captured because inside the anonymous listener "this" is the listener, while
        // registerCallback needs the fragment.
        final ProfileFragment self = this;
        btnSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call btnSaveProfile.onClick");
                // Checks run in a fixed order: empty nick or email, email format, nick length,
                // password length, password match, then the uniqueness flags. The first failure
                // shows its message and stops. For example, a valid email with a nick shorter than
                // RegisterFragment.MIN_NICK_LENGTH shows the formatted short-nick text.
                String msg = "";
                String email = edEmail.getText().toString().trim();
                String nick = edNick.getText().toString().trim();
                String passwd = edPasswd.getText().toString().trim();
                String passwd2 = edPasswd2.getText().toString().trim();
                // Clears any message from a previous attempt before validating again.
                txtErrorMessage.setVisibility(View.INVISIBLE);
                if ((nick.isEmpty()) || (email.isEmpty())) {
                    txtErrorMessage.setText(R.string.register_error_message);
                    txtErrorMessage.setVisibility(View.VISIBLE);
                } else {
                    final EmailValidator validator = EmailValidator.getInstance();
                    if (!validator.isValid(email)) {
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setText(R.string.register_email_invalid);
                    } else {
                        if (nick.length() < RegisterFragment.MIN_NICK_LENGTH) {
                            txtErrorMessage.setVisibility(View.VISIBLE);
                            msg = String.format(activity.getString(R.string.register_nick_is_short), RegisterFragment.MIN_NICK_LENGTH);
                            txtErrorMessage.setText(msg);
                        } else {
                            // An empty password skips both password checks and reaches saveProfile
                            // as an empty string; a non-empty one must meet
                            // RegisterFragment.MIN_PASSWD_LENGTH and match edPasswd2.
                            if ((!passwd.isEmpty()) && (passwd.length() < RegisterFragment.MIN_PASSWD_LENGTH)) {
                                txtErrorMessage.setVisibility(View.VISIBLE);
                                msg = String.format(activity.getString(R.string.register_passwd_is_short), RegisterFragment.MIN_PASSWD_LENGTH);
                                txtErrorMessage.setText(msg);
                            } else {
                                if ((!passwd.isEmpty()) && (!passwd.equals(passwd2))) {
                                    txtErrorMessage.setVisibility(View.VISIBLE);
                                    txtErrorMessage.setText(R.string.register_passwd_not_equals);
                                } else {
                                    // These flags come from the last focus-loss checks; if a field
                                    // was edited but never lost focus, the state from its previous
                                    // check is used.
                                    if ((isEmailOk)&&(isNickOk)) {
                                        // The form stays hidden and the progress panel shown until
                                        // ProfileSavedCallback swaps them back.
                                        clProfileContainer.setVisibility(View.GONE);
                                        clProfileProgress.setVisibility(View.VISIBLE);
                                        txtErrorMessage.setVisibility(View.INVISIBLE);
                                        // Registered before the request is sent so the reply is
                                        // delivered to ProfileSavedCallback on this fragment.
                                        client.registerCallback(self);
                                        client.saveProfile(email, nick, passwd);
                                    } else {
                                        txtErrorMessage.setVisibility(View.VISIBLE);
                                        txtErrorMessage.setText(R.string.register_fields_invalid);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(CLASS_NAME, "call btnLogout.onClick");
                // Logout clears the stored id and token, resets the client's user id to -1 and its
                // password and token, refreshes the activity's user info and switches to the login
                // screen.
                settings.setRecord("user_author_id", "");
                settings.setRecord("user_token", "");

                client.setUserID(-1);
                client.setUserPasswd("");
                client.setToken("");

                activity.getUserInfo();
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);
            }
        });

        //ограничение ввода ника допустимыми символами
        InputFilter[] inPfilters = edNick.getFilters();
        // The existing filters are copied and the character filter appended, so any filters
        // already set on the field stay in effect.
        InputFilter[] all_filters = new InputFilter[inPfilters.length + 1];
        System.arraycopy(inPfilters, 0, all_filters, 0, inPfilters.length);
        all_filters[inPfilters.length] = new MyInputFilter(getString(R.string.profile_nick_chars), true);
        edNick.setFilters(all_filters);

        return this.rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call ProfileFragment.onStart");

        super.onStart();

        FragmentsManager.setCurFragment(fragment_idx);

        // An empty id or "-1" counts as signed out; the progress panel is shown and the form
        // hidden while switching to login.
        String userID = settings.getRecord("user_author_id");
        if ((userID.isEmpty()) || (userID.equalsIgnoreCase("-1"))) {
            clProfileProgress.setVisibility(View.VISIBLE);
            clProfileContainer.setVisibility(View.GONE);

            FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);
        } else {
            clProfileProgress.setVisibility(View.GONE);
            clProfileContainer.setVisibility(View.VISIBLE);
            // true resets the cached check state and reloads every field from Settings on each
            // start, discarding unsaved edits.
            setFormFieldsData(true);
        }
    }

    @Override
    public void onShow() {
        Log.d(CLASS_NAME, "ProfileFragment.onShow");

        super.onShow();

        // Marks the profile entry checked in the navigation menu whenever this screen is shown.
        this.activity.navigationView.getMenu().findItem(R.id.nav_profile).setChecked(true);

    }

    @Override
    public boolean onBackPressed(){
        Log.d(CLASS_NAME, "call ProfileFragment.onBackPressed");
        // Returns true on every press after asking FragmentsManager to restore the back stack for
        // this fragment.
        FragmentsManager.restoreBackStack("ProfileFragment");
        return true;
    }

    /**
     * With clearParams true the check caches and flags are reset and id, login, nick and email
     * reload from Settings; with false only the two password fields are cleared and typed nick and
     * email stay.
     */
    public void setFormFieldsData(boolean clearParams) {
        Log.d(CLASS_NAME, "call ProfileFragment.setFormFieldsData");
        // Returns early when called before the view exists, since the fields below would not be
        // bound yet.
        if (rootView==null) return;
        if (clearParams) {
            lastEmail = "";
            lastNick = "";

            isEmailOk = true;
            isNickOk = true;
            lastEmailDw = 0;
            lastNickDw = 0;

            txtUserID.setText(settings.getRecord("user_author_id"));
            edLogin.setText(settings.getRecord("user_login"));
            edNick.setText(settings.getRecord("user_nick"));
            edEmail.setText(settings.getRecord("user_email"));
        }
        edPasswd.setText("");
        edPasswd2.setText("");
    }

    @Override
    public void ProfileSavedCallback(JSONObject json) {
        Log.d(CLASS_NAME, "call RegisterFinishedCallback json:" + json);
        // The form is restored for any reply, including statuses that are neither "success" nor
        // "error", which show no message.
        clProfileProgress.setVisibility(View.GONE);
        clProfileContainer.setVisibility(View.VISIBLE);
        String status = json.optString("status");
        if (status.equals("success")) {
            Utility.showToast(activity.getString(R.string.profile_saved_text), activity.getResources().getColor(R.color.colorGreen1));
            // Settings receive the fields' current text, which is untrimmed, while saveProfile was
            // sent trimmed values.
            settings.setRecord("user_nick",edNick.getText().toString());
            settings.setRecord("user_email",edEmail.getText().toString());
            activity.getUserInfo();
        } else if (status.equals("error")) {
            int resID;
            // Maps the error type to a message: "net" and "server" get specific texts, and any
            // other or missing type gets the generic one. The message is shown both in the error
            // line and as a toast.
            switch (json.optString("type")) {
                case "net":
                    resID = R.string.register_net_error;
                    break;
                case "server":
                    resID = R.string.register_server_error;
                    break;
                default:
                    resID = R.string.register_unknow_error;
                    break;
            }
            txtErrorMessage.setText(resID);
            txtErrorMessage.setVisibility(View.VISIBLE);

            Utility.showToast(activity.getString(resID), activity.getResources().getColor(R.color.colorAccent));
        }
        // Clears only the password fields, so a failed save keeps the typed nick and email for
        // another try.
        setFormFieldsData(false);
    }

    @Override
    public void LoginFinishedCallback(JSONObject json) {
        // Whatever the login reply holds, the stored id and token are cleared and the screen
        // switches to login, the same as logout apart from resetting the client.
        Log.d(CLASS_NAME, "call LoginFinishedCallback json:" + json);
        settings.setRecord("user_author_id", "");
        settings.setRecord("user_token", "");
        activity.getUserInfo();
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN);
    }
}
