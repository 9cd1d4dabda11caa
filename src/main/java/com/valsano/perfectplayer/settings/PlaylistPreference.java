/*
 * Edits one playlist slot in a dialog built in code, made of a URL row with a folder button, a
 * name field, a charset field and an EPG-only box. Opening the dialog splits the stored record
 * into the fields, and closing it with OK joins them back into one semicolon-separated record. The
 * folder button starts FilePicker for a file and passes the key as caller, which FilePicker hands
 * back with the chosen path. setFilePath puts a path into the URL field.
 */
package com.valsano.perfectplayer.settings;

import android.content.Intent;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.util.FilePicker;

/**
 * One playlist slot, stored as the record pref_key_playlist_N = url;charset;name;flag that
 * PlaylistConfig reads (flag 1 = EPG only). An empty URL stores an empty record.
 */
@SuppressWarnings("deprecation")
public class PlaylistPreference extends DialogPreference {
    /** SettingsFragment's request code for every FilePicker launch. */
    private static final int FILE_REQUEST_CODE = 23522432;

    private final EditText urlField;
    private final EditText nameField;
    private final EditText charsetField;
    private final CheckBox epgOnlyBox;
    private final LinearLayout layout;

    public PlaylistPreference(final SettingsFragment fragment, int number) {
        super(fragment.getActivity());
        setKey("pref_key_playlist_" + number);
        setTitle(MainActivity.appContext.getString(R.string.pref_title_playlist, number));
        setDialogTitle(getTitle());
        // Slot 1 gets order -999 and slot 2 gets -998, so the slots sort by number and come before
        // preferences with higher order values.
        setOrder(number - 1000);

        urlField = new EditText(getContext());
        urlField.setHint(R.string.playlist_hint_url);
        nameField = new EditText(getContext());
        nameField.setHint(R.string.playlist_hint_name);
        charsetField = new EditText(getContext());
        charsetField.setHint(R.string.playlist_hint_charset);
        epgOnlyBox = new CheckBox(getContext());
        epgOnlyBox.setText(R.string.playlist_epg_only);

        final ImageButton button = new ImageButton(getContext());
        button.setImageResource(R.drawable.ic_folder2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without read permission the click does nothing.
                if (MainActivity.instance.hasReadPermission()) {
                    Intent i = new Intent(fragment.getActivity(), FilePicker.class);
                    i.putExtra("selectDir", false);
                    i.putExtra("caller", getKey());
                    fragment.startActivityForResult(i, FILE_REQUEST_CODE);
                }
            }
        });

        LinearLayout urlRow = new LinearLayout(getContext());
        urlRow.addView(urlField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        urlRow.addView(button);
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (View v : new View[]{urlRow, nameField, charsetField, epgOnlyBox}) {
            layout.addView(v);
        }
    }

    private String[] getFields() {
        // Appending ";;;" and splitting with limit -1 always gives at least four fields. An empty
        // record gives four empty strings, and "u;;Name;0" becomes "u;;Name;0;;;", which gives u,
        // "", Name, 0 and three more empty strings.
        return (getPersistedString("") + ";;;").split(";", -1);
    }

    /** The URL of the stored record, empty when the slot is empty. */
    public String getUrl() {
        return getFields()[0];
    }

    public void setFilePath(String path) {
        urlField.setText(path);
    }

    @Override
    protected View onCreateDialogView() {
        // The layout is built once in the constructor, so it must be taken out of the last dialog
        // before it is returned again.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        String[] fields = getFields();
        urlField.setText(fields[0]);
        charsetField.setText(fields[1]);
        nameField.setText(fields[2]);
        // Only the exact flag "1" checks the box; a missing or different flag leaves it clear.
        epgOnlyBox.setChecked("1".equals(fields[3]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String url = urlField.getText().toString().trim();
        // Each part is trimmed. An empty URL makes the whole record empty whatever the other
        // fields hold. For example, URL a.m3u, empty charset, name TV and the box ticked give
        // a.m3u;;TV;1.
        String record = TextUtils.isEmpty(url) ? "" : url + ";" + charsetField.getText().toString().trim() + ";"
                + nameField.getText().toString().trim() + ";" + (epgOnlyBox.isChecked() ? "1" : "0");
        // The change listener sees the record exactly as it would be stored, before it is written.
        if (positiveResult && callChangeListener(record)) {
            persistString(record);
        }
    }
}
