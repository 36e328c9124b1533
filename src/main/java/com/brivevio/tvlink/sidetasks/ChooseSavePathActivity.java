package com.brivevio.tvlink.sidetasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.base.BaseActivity;
import com.brivevio.tvlink.util.PreferenceStore;
import com.brivevio.tvlink.util.ViewHelper;
import com.brivevio.tvlink.ui.MaterialAdapter;
import com.brivevio.tvlink.ui.UnifiedListItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses folders on external storage and returns a file path to the caller: RESULT_OK with a
 * "path" extra, or RESULT_CANCELED with no data.
 */
public class ChooseSavePathActivity extends BaseActivity {

    // activity data
    private MaterialAdapter adapter;
    /**
     * Always ends with '/' once set, so names are appended directly. It stays null until a start
     * folder is set, and list building is skipped while it is null.
     */
    private String currentPath;
    /**
     * Set on every list build. When true the list has no back entry, so list positions map
     * straight onto fileNames.
     */
    private boolean atRoot;
    /**
     * openEntry indexes this array by list position minus the back entry, so the list items
     * must stay one-to-one with it. It is an empty array, never null, once any list has been
     * built.
     */
    private String[] fileNames;
    private EditText fileNameInput;
    /**
     * True whenever the caller passed a "filter" extra, whatever its value.
     */
    private boolean filterFiles;
    /**
     * The sanitised name, held until the replace dialog is confirmed.
     */
    private String pendingFileName;

    // listeners
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0 && !atRoot) {
                goToParent();
            } else {
                // the first entry is the back item unless at root
                int index = !atRoot ? position - 1 : position;
                openEntry(index);
            }
        }
    };

    // ----------------------------------------------------------------------------
    // ------------------------------- core ---------------------------------------
    // ----------------------------------------------------------------------------

    @Override
    public boolean handleSearchModeChange(byte code) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_save_path);
        // An empty or non-directory value falls back to the external storage root below.
        String startFolder = new PreferenceStore(this).getString("web_browser_download_path", "");
        Intent data = getIntent();

        // Only "open" gives the open title and action text. Any other value shows the save text.
        String context = data.hasExtra("context") ? data.getStringExtra("context") : "open";
        filterFiles = data.hasExtra("filter");

        TextView title = (TextView) findViewById(R.id.save_title);
        TextView actionText = (TextView) findViewById(R.id.save_action);
        fileNameInput = (EditText) findViewById(R.id.save_edit_text);

        Resources resources = getResources();

        // set predefined filename if included
        String filename = data.hasExtra("defaultFilename") ? data.getStringExtra("defaultFilename") : "";
        // getStringExtra can still return null when the extra was put as null.
        if (filename == null) {
            filename = "";
        }
        fileNameInput.setText(filename);

        String titleText = context.equals("open") ? resources.getString(R.string.file_browser_open) : resources.getString(R.string.file_browser_save);
        title.setText(titleText);

        String actionTitle = context.equals("open") ? resources.getString(R.string.open) : resources.getString(R.string.save);
        actionText.setText(actionTitle);

        // Read-only storage also counts as present.
        if (!hasStorage()) {
            // no storage devices are present
            finishWithPath("NO_STORAGE", true);
        } else {
            File file = new File(startFolder);
            if (!file.isDirectory()) {
                startFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            // setCurrentPath only sets currentPath. The list is built by the following
            // loadFileList call, so this order must hold.
            setCurrentPath(startFolder);
        }
        // In the no-storage branch currentPath is still null, so this builds nothing.
        loadFileList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adapter stays null until the first list build.
        if (adapter != null) {
            adapter.shutdown();
        }
    }

    @Override
    public boolean hasPlaylist() {
        return false;
    }

    @Override
    public void applyLayout() {}

    @Override
    protected boolean isLocked() {
        return false;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected boolean hasTransitions() {
        return false;
    }

    @Override
    protected byte getSectionId() {
        return 0;
    }

    @Override
    public boolean isActivityReady() {
        return false;
    }

    @Override
    protected int getNavColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.positive_deep_grey);
    }

    @Override
    public int getPrimaryColor() {
        return ViewHelper.getColorCompat(getResources(), R.color.status_black);
    }

    @Override
    public boolean hasTransparentBars() {
        return false;
    }

    @Override
    public String getScreenTitle() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getIconRes() {
        return R.drawable.folder;
    }

    // ----------------------------------------------------------------------------
    // ---------------------------- file browser ----------------------------------
    // ----------------------------------------------------------------------------

    /**
     * opens the parent folder of the current path
     */
    private void goToParent() {
        // Drops the last segment. For example, "/storage/emulated/0/" splits into "", "storage",
        // "emulated", "0" (split drops trailing empty strings), and the loop rebuilds
        // "/storage/emulated/".
        String[] splitTwo = currentPath.split("/");

        int len1 = splitTwo.length - 1;
        String newPath = "";
        for (int i = 0; i < len1; i++) {
            newPath += splitTwo[i] + "/";
        }
        setCurrentPath(newPath);
        loadFileList();
    }

    /**
     * sets the current path.
     *
     * @param folderPath the absolute path to a directory
     */
    private void setCurrentPath(String folderPath) {
        // check formatting of folderPath, should end with '/'
        currentPath = folderPath.charAt(folderPath.length() - 1) == '/' ? folderPath : folderPath + "/";
    }

    /**
     * opens a folder or puts the selected file name in the input box
     *
     * @param index position in list
     */
    private void openEntry(int index) {
        // index has the back entry already removed.
        String sectionName = fileNames[index];
        String currentPthx = currentPath;

        // Folders are entered. Anything else only fills the name box and does not return a path.
        if (new File(currentPthx + sectionName).isDirectory()) {
            setCurrentPath(currentPthx + sectionName);
            loadFileList();
        } else {
            // file to be saved. replace filename input box content
            fileNameInput.setText(fileNames[index]);
        }
    }

    /**
     * builds the file list for the current path
     */
    private void loadFileList() {
        // Nothing is built until a start folder has been set.
        if (currentPath != null) {
            File dir = new File(currentPath);
            String[] files = null;
            if (dir.exists()) {
                if (filterFiles) {
                    // filter accepts every file
                    files = dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return true;
                        }
                    });
                } else {
                    files = dir.list();
                }
            }
            // dir.list returns null on an I/O error or for a non-directory, and that is shown as
            // an empty folder.
            fileNames = files == null ? new String[0] : files;
            showFileList();
        }
    }

    /**
     * populates file list of current path
     */
    private void showFileList() {
        List<UnifiedListItem> menuItems = new ArrayList<>();
        int len = fileNames.length;
        // getParent() is null only for a filesystem root such as "/".
        atRoot = new File(currentPath).getParent() == null;

        // configure top back button
        if (!atRoot) {
            UnifiedListItem backItem = new UnifiedListItem();
            backItem.displayText = getResources().getString(R.string.back);
            backItem.drawableId = R.drawable.back;
            backItem.colorRef = 14;
            backItem.secondary = "..";
            menuItems.add(backItem);
        }

        // get files in current dir and build ui options
        for (int i = 0; i < len; i++) {
            if (!fileNames[i].equals(".") || !fileNames[i].equals("..")) {

                UnifiedListItem item = new UnifiedListItem();
                item.displayText = fileNames[i];
                if (new File(currentPath + fileNames[i]).isDirectory()) {
                    item.drawableId = R.drawable.folder;
                    item.colorRef = 9;
                } else {
                    item.colorRef = 5;
                    item.drawableId = R.drawable.file;
                }
                menuItems.add(item);
            }
        }

        // Copied into an array because MaterialAdapter takes one.
        len = menuItems.size();
        UnifiedListItem[] menuItemz = new UnifiedListItem[len];
        for (int i = 0; i < len; i++) {
            menuItemz[i] = menuItems.get(i);
        }

        MaterialAdapter.MaterialOptions options = new MaterialAdapter.MaterialOptions();
        options.actionType = 0;
        options.displayGroup = 1;
        options.displayType = 2;

        // get list view
        GridView tagsList = (GridView) findViewById(R.id.save_gridview);

        // init adapter
        if (adapter != null) {
            // Every rebuild replaces the adapter, and the previous one is shut down first.
            adapter.shutdown();
        }
        adapter = new MaterialAdapter(this, menuItemz, options, tagsList);
        tagsList.setAdapter(adapter);
        tagsList.setOnItemClickListener(itemClickListener);
    }

    // ----------------------------------------------------------------------------
    // --------------------------------- util --------------------------------------
    // ----------------------------------------------------------------------------

    private void finishWithPath(String path, boolean cancel) {
        Intent returnIntent = new Intent();
        if (!cancel) {
            // send currentPath back
            returnIntent.putExtra("path", path);
            setResult(RESULT_OK, returnIntent);
        } else {
            // A cancelled result carries no intent data.
            setResult(RESULT_CANCELED, null);
        }
        finish();
    }

    /**
     * checks the state of the external storage
     *
     * @return 0 - not mounted, 1 - mounted read-only, 2 - mounted
     */
    private int getStorageState() {
        // Any state other than the two mounted ones, such as removed or unmounted, maps to 0.
        int status = 0;
        String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                status = 1;
                break;
            case Environment.MEDIA_MOUNTED:
                status = 2;
                break;
        }
        return status;
    }

    /**
     * checks if external storage is available
     *
     * @return true if external storage is mounted
     */
    private boolean hasStorage() {
        int sdcardAvailability = getStorageState();

        return sdcardAvailability >= 1;
    }

    private void showReplaceDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);

        // save_root only supplies layout params. The view is not attached to it.
        View view = inflater.inflate(R.layout.dialog_confirm_replace, (RelativeLayout) findViewById(R.id.save_root), false);

        // confirm replacing the existing file

        Resources resources = getResources();
        String title = resources.getString(R.string.replace_file);
        String message = resources.getString(R.string.replace_existing_file) + " " + pendingFileName;

        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setView(view).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            // currentPath is read at click time, which is still the folder the name was checked
            // in.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // return file path
                finishWithPath(currentPath + pendingFileName, false);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    // ---------------------------- user events ------------------------------------

    /**
     * callback : positive action button. assign filename and return the chosen path
     *
     * @param view - positive button
     */
    public void onContextAction(View view) {
        String newName = fileNameInput.getText().toString();
        // check for valid name chars
        newName = newName.replaceAll("[^a-zA-Z0-9._-]", "");
        // Input that is empty once cleaned shows a hint and keeps the activity open.
        if (newName.length() > 0) {

            // The pattern keeps only ASCII letters, digits, '.', '_' and '-'. For example, "my
            // photo (1).jpg" becomes "myphoto1.jpg". The existence check and the returned path
            // both use this form.
            pendingFileName = newName;

            File file = new File(currentPath + newName);
            // An existing file needs confirmation through the dialog. Otherwise the path is
            // returned at once.
            if (file.exists()) {
                showReplaceDialog();
            } else {
                finishWithPath(currentPath + newName, false);
            }
        } else {
            Resources resources = getResources();
            String helpText = resources.getString(R.string.enter_valid_filename);
            Toast.makeText(this, helpText, Toast.LENGTH_SHORT).show();
        }
    }
}
