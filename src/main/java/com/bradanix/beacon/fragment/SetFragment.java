/*
 * Settings screen fragment. It inflates a layout of tappable rows and sends each tap either to
 * another activity or to a password dialog. One password string is kept in a private preferences
 * file named "PassWord" under the key "password". onCreateView loads that string into a label, and
 * showPasswordDialog writes a new value back and refreshes the label. onCreateView must run before
 * any click handler, because it assigns the preferences object and the views those handlers use.
 */
package com.bradanix.beacon.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanix.beacon.About;
import com.bradanix.beacon.R;
import com.bradanix.beacon.activity2.NameListActivity;
import com.bradanix.beacon.activity2.SortedNewModifyAllActivity;
import com.bradanix.beacon.activity2.WhiteListActivity;

/**
 * The fragment is itself the click listener for every row, so all row taps reach one onClick that
 * switches on the view id.
 */
public  class SetFragment extends Fragment implements View.OnClickListener {


    private LinearLayout nameFilterLayout;
    private LinearLayout whitelistLayout;
    private LinearLayout passwordLayout;
    private LinearLayout aboutLayout;
    /**
     * Shows the stored password. It is set from preferences on creation and again after a
     * successful save in showPasswordDialog.
     */
    private TextView etPassword;
    /**
     * Kept as a field so the anonymous click listeners can assign the value they accept before
     * saving it.
     */
    private String devicesPassWord;
    /**
     * Assigned in onCreateView and null until then, so the dialogs depend on that method having
     * run first.
     */
    private SharedPreferences preferences;
    public SetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are opened before the views are looked up so the saved password can be shown
        // at once. MODE_PRIVATE keeps the file readable only by this app.
        preferences = getActivity().getSharedPreferences("PassWord", Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_set, container, false);
        nameFilterLayout = (LinearLayout) rootView.findViewById(R.id.ll_set_namefilter);
        whitelistLayout = (LinearLayout) rootView.findViewById(R.id.ll_set_whitelist);
        passwordLayout = (LinearLayout) rootView.findViewById(R.id.ll_set_password);
        etPassword = (TextView) rootView.findViewById(R.id.et_set_password);
        // The empty default means that when nothing has been saved yet, the label shows blank
        // rather than null.
        etPassword.setText(preferences.getString("password",""));
        // Held only in a local, because nothing after this line needs the reference except to
        // attach the listener.
        LinearLayout modifyAllLayout = (LinearLayout) rootView.findViewById(R.id.ll_set_modifyAll);
        modifyAllLayout.setOnClickListener(this);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.about);

        whitelistLayout.setOnClickListener(this);
        nameFilterLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Any id not listed falls to default and the tap is ignored.
        switch (v.getId()) {
            case R.id.ll_set_namefilter:
                startActivity(new Intent(getActivity(), NameListActivity.class));
                break;
            case R.id.ll_set_whitelist:
                startActivity(new Intent(getActivity(), WhiteListActivity.class));
                break;
            // Unlike the other rows, this one opens a dialog instead of starting an activity.
            case R.id.ll_set_password:
                showPasswordDialog();
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), About.class));
                break;
            case R.id.ll_set_modifyAll:
                startActivity(new Intent(getActivity(), SortedNewModifyAllActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * Shows a single-field dialog. OK validates the trimmed input. On success it commits the
     * value, updates the label and closes. On failure the dialog stays open and the error text
     * explains why.
     */
    private void showPasswordDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A null parent is passed because the Dialog supplies the container through
        // setContentView.
        View dialogView = inflater.inflate(R.layout.dialog_password, null);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.et_password_dialog);
        final TextView tv_error = (TextView) dialogView.findViewById(R.id.tv_password_dialog);
        final Button btn_password_ok = (Button) dialogView.findViewById(R.id.btn_password_ok);
        Button btn_password_cancle = (Button) dialogView.findViewById(R.id.btn_password_cancle);

        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(R.string.set_password);
        dialog.setContentView(dialogView);
        // Listeners are attached after show; this works because they only react to later taps.
        dialog.show();
        btn_password_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means surrounding spaces neither count toward the length nor get saved,
                // so " abc " becomes "abc".
                devicesPassWord = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(devicesPassWord)) {
                    tv_error.setText(R.string.password_not_empty);
                    return;
                }
                // Only exactly 12 characters after trimming pass this check. An input of 11 or 13
                // characters keeps the dialog open with the mismatch message.
                if (!(devicesPassWord.length() == 12)) {
                    tv_error.setText(R.string.password_not_match);
                    return;
                }
                SharedPreferences.Editor mEditor = preferences.edit();
                mEditor.putString("password",devicesPassWord);
                // commit writes synchronously, so the value is stored before the label changes and
                // the dialog closes.
                mEditor.commit();
                etPassword.setText(devicesPassWord);
                dialog.dismiss();
            }
        });
        btn_password_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Builds a new/confirm password dialog. tvError1 flags an empty new password and tvError2
     * flags a mismatch. OK commits a matching, non-empty pair. Unlike showPasswordDialog, it
     * applies no length check and does not update the label.
     */
    private void showDialog() {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_set_password, null);
        final TextView tvError1 = (TextView) dialogView.findViewById(R.id.tv_password_error1);
        final TextView tvError2 = (TextView) dialogView.findViewById(R.id.tv_password_error2);

        final EditText newPassWord = (EditText) dialogView.findViewById(R.id.et_password_new);

        final EditText confirmPassWord = (EditText) dialogView.findViewById(R.id.et_password_confirm);
        final Button btn_password_ok = (Button) dialogView.findViewById(R.id.btn_set_password_ok);
        Button btn_password_cancle = (Button) dialogView.findViewById(R.id.btn_set_password_cancle);

        newPassWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the new-password field hides the empty warning only if the field
                // already holds non-blank text.
                if (hasFocus) {
                    if (!TextUtils.isEmpty(newPassWord.getText().toString().trim())) {
                    tvError1.setVisibility(View.GONE);
                    }
                }
            }
        });
        confirmPassWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (TextUtils.isEmpty(newPassWord.getText().toString().trim())) {
                        tvError1.setVisibility(View.VISIBLE);
                    }
                }
                // Leaving the confirm field clears both errors and empties the field, so the
                // confirmation must be retyped. Clearing it also fires afterTextChanged with a
                // length of 0.
                if (!hasFocus) {
                    tvError1.setVisibility(View.GONE);
                    tvError2.setVisibility(View.GONE);
                    confirmPassWord.setText("");
                }
            }
        });

        newPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character typed into the new-password field hides the empty warning.
                if(s.length()>0){
                    tvError1.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        confirmPassWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The mismatch is flagged only once the confirm text is at least as long as the
                // trimmed new password. For example, with new "abcd", typing "abc" shows nothing,
                // while "abce" shows tvError2.
                if (s.length() >= newPassWord.getText().toString().trim().length() && !confirmPassWord.getText().toString().trim().equals(newPassWord.getText().toString().trim())) {
                    tvError2.setVisibility(View.VISIBLE);
                } else {
                    tvError2.setVisibility(View.GONE);
                }

            }
        });

        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(R.string.password_dialog_title);
        dialog.setContentView(dialogView);
        dialog.show();
        btn_password_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty new password is reported through tvError2, not tvError1.
                if (TextUtils.isEmpty(newPassWord.getText().toString().trim())) {

                    tvError2.setVisibility(View.VISIBLE);
                    return;
                } else {
                    // Both sides are trimmed before comparing, so "abc " and "abc" count as equal
                    // and "abc" is what gets saved.
                    if (confirmPassWord.getText().toString().trim().equals(newPassWord.getText().toString().trim())) {
                        devicesPassWord = confirmPassWord.getText().toString().trim();
                        SharedPreferences.Editor mEditor = preferences.edit();
                        mEditor.putString("password",devicesPassWord);
                        mEditor.commit();
                        dialog.dismiss();
                    } else {
                        tvError2.setVisibility(View.VISIBLE);
                        return;
                    }

                }
            }
        });
        btn_password_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * These lifecycle overrides only delegate to Fragment and add no behaviour of their own.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
