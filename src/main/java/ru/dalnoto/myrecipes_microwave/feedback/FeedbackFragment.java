/*
 * Shows a feedback form with name, email and message fields, plus a confirmation panel; the two
 * panels are swapped by visibility. The view and its listeners are built once and kept in
 * rootView. The send button checks connectivity, then empty fields, lengths and email format, and
 * only then calls client.sendFeedback. A JSON reply with status "success" and send_status "sent"
 * switches to the confirmation panel; any other reply, a parse failure or a request error shows an
 * error toast. onStart resets to the form and refills name and email from Settings.
 */
package ru.dalnoto.myrecipes_microwave.feedback;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.utils.Network;

public class FeedbackFragment extends MyFragment {

    private final String CLASS_NAME = "FEEDBACK_FRAGMENT";

    protected int fragment_idx = FragmentsManager.FRM_FEEDBACK;

    /**
     * Form panel; it is shown whenever clFeedbackSended is hidden and hidden when that panel is
     * shown.
     */
    protected ConstraintLayout clFeedbackForm;
    protected ConstraintLayout clFeedbackSended;

    protected EditText edUserName;
    protected EditText edUserEmail;
    protected EditText edUserMessage;

    protected Button btnSendFeedback;
    protected Button btnFeedbackClose;

    /**
     * Created in onCreateView and read in onStart, which depends on the view having been built
     * first.
     */
    protected Settings settings;

    public FeedbackFragment() {
        title_res_id = R.string.tab_feedback;
        layout_res_id = R.layout.tab_feedback;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    /**
     * The cast selects the MainActivity overload with a null activity.
     */
    public static FeedbackFragment getInstance() {
        return getInstance((MainActivity)null);
    }

    public static FeedbackFragment getInstance (MainActivity activity) {
        Bundle bundle = new Bundle();
        FeedbackFragment f = new FeedbackFragment();
        f.setArguments(bundle);
        f.activity = activity;
        return f;
    }

    /**
     * Sets only parent, leaving activity unassigned, although Settings and onShow both use
     * activity.
     */
    public static FeedbackFragment getInstance (MyFragment parent) {
        Bundle bundle = new Bundle();
        FeedbackFragment f = new FeedbackFragment();
        f.setArguments(bundle);
        f.parent = parent;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every call, even when the cached view is returned.
        onShow();

        // Only the first call builds the view and attaches listeners. Later calls return the same
        // rootView, so listeners are never added twice.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            settings = new Settings(activity);

            clFeedbackForm = (ConstraintLayout) rootView.findViewById(R.id.clFeedbackForm);
            clFeedbackSended = (ConstraintLayout) rootView.findViewById(R.id.clFeedbackSended);

            edUserName = (EditText) rootView.findViewById(R.id.edUserName);
            edUserEmail = (EditText) rootView.findViewById(R.id.edUserEmail);
            edUserMessage = (EditText) rootView.findViewById(R.id.edUserMessage);

            btnSendFeedback = (Button) rootView.findViewById(R.id.btnSendFeedback);
            btnFeedbackClose = (Button) rootView.findViewById(R.id.btnFeedbackClose);

            btnSendFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d(CLASS_NAME, "call btnSendFeedback.onClick");

                    // The connectivity check comes before any field check; with no connection,
                    // nothing else is validated.
                    if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
                        Utility.showToast(getString(R.string.needInetConnection), getResources().getColor(R.color.colorAccent));
                        return;
                    }

                    String user_name = edUserName.getText().toString();
                    String user_email = edUserEmail.getText().toString();
                    String user_message = edUserMessage.getText().toString();

                    // Focus goes to the first empty field in the order name, email, message. For
                    // example, name "Ann" with email and message empty puts focus on the email
                    // field.
                    if (user_name.isEmpty() || user_email.isEmpty() || user_message.isEmpty()) {
                        Utility.showToast(getString(R.string.login_error_message), getResources().getColor(R.color.colorAccent));

                        if (user_name.isEmpty()) {
                            edUserName.requestFocus();
                        } else if (user_email.isEmpty()) {
                            edUserEmail.requestFocus();
                        } else if (user_message.isEmpty()) {
                            edUserMessage.requestFocus();
                        }
                    } else {

                        // The minimum of 3 is also passed into the message text. For example, "Al"
                        // has length 2, so it is rejected.
                        if(user_name.length() < 3) {
                            Utility.showToast(String.format(getString(R.string.register_nick_is_short), 3), getResources().getColor(R.color.colorAccent));
                            edUserName.requestFocus();
                            return;
                        }

                        // Apache Commons EmailValidator checks the address format.
                        EmailValidator emailValidator = EmailValidator.getInstance();
                        if (!emailValidator.isValid(user_email)) {
                            Utility.showToast(getString(R.string.register_email_invalid), getResources().getColor(R.color.colorAccent));
                            edUserEmail.requestFocus();
                            return;
                        }

                        // For example, "Hi!!" has length 4 and is rejected; "Hello" passes.
                        if(user_message.length() < 5) {
                            Utility.showToast(getString(R.string.feedbackErrorMsgShort), getResources().getColor(R.color.colorAccent));
                            edUserMessage.requestFocus();
                            return;
                        }

                        // One of the two callbacks below handles the reply; the form stays visible
                        // until a success reply arrives.
                        client.sendFeedback(user_name, user_email, user_message,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    Log.d(CLASS_NAME, "call btnSendFeedback.onResponse:" + response );

                                    try {
                                        // optString returns an empty string for a missing key, so
                                        // a reply without status or send_status falls to the error
                                        // branch. Invalid JSON is caught below and also shows the
                                        // error toast.
                                        JSONObject json = new JSONObject(response);
                                        if (json.optString("status").equals("success") &&
                                            json.optString("send_status").equals("sent")) {

                                            clFeedbackForm.setVisibility(View.GONE);
                                            clFeedbackSended.setVisibility(View.VISIBLE);

                                            // Only the message is cleared; name and email stay
                                            // filled in for a later send.
                                            edUserMessage.setText("");

                                        } else {
                                            showErrorMessage();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showErrorMessage();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    // Covers request-level failures; any reply that does arrive is
                                    // handled in onResponse.
                                    Log.d(CLASS_NAME, "call btnSendFeedback.onErrorResponse"+error.getMessage());
                                    showErrorMessage();
                                }
                            });
                    }
                }
            });

            // Returns to the form with the message already cleared after a success.
            btnFeedbackClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d(CLASS_NAME, "call btnFeedbackClose.onClick");

                    clFeedbackForm.setVisibility(View.VISIBLE);
                    clFeedbackSended.setVisibility(View.GONE);
                }
            });
        }

        return rootView;
    }

    /**
     * Shared by every send failure path: a rejected reply, a parse error and a request error.
     */
    private void showErrorMessage() {
        Log.d(CLASS_NAME, "call showErrorMessage");
        Utility.showToast(getString(R.string.feedbackErrorMsgSend), getResources().getColor(R.color.colorAccent));
    }

    @Override
    public void onStart() {

        Log.d(CLASS_NAME, "call FeedbackFragment.onStart");

        super.onStart();

        FragmentsManager.setCurFragment(fragment_idx);

        onShow();

        // Each start shows the form again, so the confirmation panel never survives leaving this
        // screen.
        clFeedbackForm.setVisibility(View.VISIBLE);
        clFeedbackSended.setVisibility(View.GONE);

        // Overwrites any typed name and email with the stored user_nick and user_email on every
        // start.
        edUserName.setText(settings.getRecord("user_nick"));
        edUserEmail.setText(settings.getRecord("user_email"));
    }

    public void onShow() {
        super.onShow();

        // Dereferences activity, so the instance needs a MainActivity.
        activity.navigationView.getMenu().findItem(R.id.nav_feedback).setChecked(true);
    }

    /**
     * Always returns true after restoring the back stack by the class's simple name.
     */
    public boolean onBackPressed() {

        Log.d(CLASS_NAME, "call FeedbackFragment.onBackPressed");

        FragmentsManager.restoreBackStack(getClass().getSimpleName());

        return true;
    }

}
