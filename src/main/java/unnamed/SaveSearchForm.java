/*
 * Shows a form for storing a search result under a name, in one of three modes fixed by the
 * constructor used: save, rename or replace. Types 6 and 999 are handled without a server request,
 * and only type 6 is written to the midlet's record vector 12. Other types send an account request
 * and, locally, only clear the midlet's cached data. Server replies arrive through onSelect and
 * onStringSelect and are routed by mode to onSaved, onRenamed or onReplaced; a failed request
 * still runs the local step, without the confirmation alert. Reaching the size limit or reusing a
 * name opens a new replace-mode form on the same saved list.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreFullException;

public class SaveSearchForm extends ScreenNavigator implements Callback, CommandListener {
    /**
     * The name shown in nameField; validateName overwrites it with whatever text was typed.
     */
    private String searchName = null;
    public InputField nameField = null;
    private Displayable returnScreen = null;
    /**
     * Limit on locally saved results, replaced by the Max-Saved-Searchresults app property in save
     * mode; any value below zero turns the limit off.
     */
    private int maxSaved = 10;
    private DataMap resultData;
    private int searchType;
    /**
     * Slot in savedResults to overwrite when renaming or replacing; in rename mode, -1 means the
     * result is not in the local list.
     */
    private int editIndex;
    /**
     * true when the replace form opens because the limit was reached, false when it opens because
     * of a duplicate name.
     */
    private boolean replaceExisting;
    /**
     * Loaded from record vector 12, or handed over by the form that opened this one; stays null if
     * reading failed.
     */
    private Vector savedResults = null;
    /**
     * Decides which path a server reply takes in onSelect and onStringSelect.
     */
    private int mode;
    private final int modeSave = 1;
    private final int modeRename = 2;
    private final int modeReplace = 3;
    /**
     * The save and rename commands are separate objects with the same label, so commandAction
     * tells them apart by identity.
     */
    public static final Command saveCommand = new Command("Tallenna", Command.OK, 1);
    public static final Command renameCommand = new Command("Tallenna", Command.OK, 1);
    public static final Command replaceCommand = new Command("Korvaa", Command.ITEM, 1);
    public Form form;

    public SaveSearchForm(EltavioMidlet eltavioMidlet, Displayable returnScreen, DataMap resultData, int searchType, String searchName) {
        super(eltavioMidlet);
        loadSavedResults();
        this.returnScreen = returnScreen;
        this.resultData = resultData;
        this.searchType = searchType;
        this.searchName = searchName;
        // Long names are cut to 37 characters plus "...", 40 in all, matching the name field's
        // limit; a 50-character name, for example, keeps its first 37.
        if (this.searchName.length() > 40) {
            this.searchName = new StringBuffer().append(this.searchName.substring(0, 37)).append("...").toString();
        }
        initSaveForm();
    }

    public SaveSearchForm(EltavioMidlet eltavioMidlet, Displayable returnScreen, DataMap resultData, int editIndex, String searchName, Object unused) {
        super(eltavioMidlet);
        loadSavedResults();
        this.returnScreen = returnScreen;
        this.resultData = resultData;
        this.searchName = searchName;
        this.editIndex = editIndex;
        initRenameForm();
    }

    public SaveSearchForm(EltavioMidlet eltavioMidlet, Displayable returnScreen, DataMap resultData, int searchType, String searchName, int editIndex, boolean replaceExisting, Vector savedResults) {
        super(eltavioMidlet);
        // The caller's list is reused instead of reloaded, so in-memory changes made there, such
        // as the removal after a full record store, carry over.
        this.savedResults = savedResults;
        this.returnScreen = returnScreen;
        this.resultData = resultData;
        this.searchType = searchType;
        this.searchName = searchName;
        if (this.searchName.length() > 40) {
            this.searchName = new StringBuffer().append(this.searchName.substring(0, 37)).append("...").toString();
        }
        this.replaceExisting = replaceExisting;
        this.editIndex = editIndex;
        initReplaceForm();
    }

    private void loadSavedResults() {
        try {
            // A read failure is swallowed and leaves savedResults null, which later code treats as
            // having no saved results.
            this.savedResults = this.midlet.readRecordVector(12);
        } catch (Exception e) {
        }
    }

    private void initSaveForm() {
        this.mode = modeSave;
        this.form = new Form("Tallennus", UiStyles.saveScreen);
        setScreen(this.form);
        show(new TextItem(null, "Syötä nimi ja valitse Tallenna.", 0, UiStyles.saveScreenInput));
        showSpacer();
        this.nameField = new InputField("Nimi:", this.searchName, 40, 0, UiStyles.saveScreenNameTextField);
        show(this.nameField);
        showSpacer();
        this.form.addCommand(saveCommand);
        this.form.addCommand(EltavioMidlet.backCommand);
        this.form.setCommandListener(this);
        // The property is read only by the save form; a non-numeric value makes parseInt throw out
        // of the constructor.
        if (this.midlet.getAppProperty("Max-Saved-Searchresults") != null) {
            this.maxSaved = Integer.parseInt(this.midlet.getAppProperty("Max-Saved-Searchresults"));
        }
    }

    private void initRenameForm() {
        this.mode = modeRename;
        this.form = new Form("Nimeä uudelleen", UiStyles.renameScreen);
        setScreen(this.form);
        show(new TextItem(null, "Syötä uusi nimi ja valitse Tallenna.", 0, UiStyles.renameScreenInput));
        showSpacer();
        this.nameField = new InputField("Nimi:", this.searchName, 40, 0, UiStyles.renameScreenNameTextField);
        show(this.nameField);
        showSpacer();
        this.form.addCommand(renameCommand);
        this.form.addCommand(EltavioMidlet.backCommand);
        this.form.setCommandListener(this);
    }

    private void initReplaceForm() {
        try {
            this.mode = modeReplace;
            this.form = new Form("Tallennus", UiStyles.replaceScreen);
            setScreen(this.form);
            if (this.savedResults != null) {
                String prompt = null;
                if (this.replaceExisting) {
                    show(new TextItem(null, "Hakutuloksia on tallennettuna maksimimäärä", 0, UiStyles.replaceScreenMaxed));
                    showSpacer();
                    prompt = "Korvaa hakutuloksista?";
                } else {
                    prompt = "Korvaa tallennettu?";
                }
                show(new TextItem(null, prompt, 0, UiStyles.replaceScreenReplace));
                Command[] commands = {replaceCommand};
                // Storage full: offer every saved result; otherwise only the ones with the same name
                if (this.replaceExisting) {
                    // Rows are listed from the end of the vector backwards, so the most recently
                    // appended result comes first; each row carries its vector index for
                    // onCommand.
                    for (int i = this.savedResults.size() - 1; i > -1; i--) {
                        show(new TextItem(null, (String) ((DataMap) this.savedResults.elementAt(i)).get("name"), 2, UiStyles.replaceScreenName), commands, i);
                    }
                } else {
                    for (int i = this.savedResults.size() - 1; i > -1; i--) {
                        DataMap dataMap = (DataMap) this.savedResults.elementAt(i);
                        if (dataMap.get("name").equals(this.searchName)) {
                            show(new TextItem(null, (String) dataMap.get("name"), 2, UiStyles.replaceScreenName), commands, i);
                        }
                    }
                }
            }
            this.form.addCommand(EltavioMidlet.backCommand);
            this.form.setCommandListener(this);
        } catch (Exception e) {
            this.midlet.showStorageError(e);
        }
    }

    /**
     * Sends a copy of resultData with service and action set on it; the reply arrives through
     * onSelect or onStringSelect in save mode.
     */
    private void createOnServer() {
        DataMap request = new DataMap();
        Enumeration keys = this.resultData.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            request.put(key, this.resultData.get(key));
        }
        request.setService("account");
        request.setAction("createresult");
        this.midlet.forwardRequest(request, this);
        setLoading(true);
    }

    private void renameOnServer() {
        // Only results stored on the server have an identifier
        if (this.resultData.get("identifier") != null) {
            DataMap request = new DataMap();
            request.setService("account");
            request.setAction("renameresult");
            request.put("name", this.resultData.get("name"));
            request.put("type", this.resultData.get("type"));
            request.put("identifier", this.resultData.get("identifier"));
            this.midlet.forwardRequest(request, this);
            setLoading(true);
        } else {
            onRenamed(true);
        }
    }

    /**
     * Writes the renamed result back at editIndex and persists the whole vector; with editIndex
     * -1, only the cached data is dropped. In every case the saved-results screen is shown last.
     */
    private void onRenamed(boolean showConfirmation) {
        try {
            if (this.editIndex != -1) {
                this.savedResults.setElementAt(this.resultData, this.editIndex);
                this.midlet.writeRecordVector(12, this.savedResults);
            } else {
                this.midlet.cachedData = null;
            }
            if (showConfirmation) {
                this.midlet.showAlert(this.midlet.createInfoAlert("Tallennetut tiedot", "Hakutuloksen nimi vaihdettu"), getScreen());
            }
        } catch (RecordStoreFullException e) {
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut. Puhelimen käytettävissä oleva tallennustila on lopussa"), getScreen());
        } catch (Exception e) {
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut"), getScreen());
        }
        Display.getDisplay(this.midlet).setCurrent(new ServiceScreen(this.midlet, ServiceScreen.MODE_SAVED).getScreen());
    }

    /**
     * Sends the same createresult request as createOnServer, but first records which slot to
     * overwrite; because the form is in replace mode, the reply ends in onReplaced.
     */
    private void saveAt(int index) {
        this.editIndex = index;
        DataMap request = new DataMap();
        Enumeration keys = this.resultData.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            request.put(key, this.resultData.get(key));
        }
        request.setService("account");
        request.setAction("createresult");
        this.midlet.forwardRequest(request, this);
        setLoading(true);
    }

    private void onReplaced(DataMap response, boolean showConfirmation) {
        // with the confirmation its alert leads to returnScreen (as in onSaved)
        if (!showConfirmation) {
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
        }
        try {
            // A server reply contributes its identifier; the local fallback passes null and leaves
            // any existing identifier unchanged.
            if (response != null) {
                this.resultData.put("identifier", response.get("identifier"));
            }
            // Only type 6 lives in the local vector, where it is overwritten in place at
            // editIndex; other types just drop the cached data.
            if (this.searchType == 6) {
                this.savedResults.setElementAt(this.resultData, this.editIndex);
                this.midlet.writeRecordVector(12, this.savedResults);
            } else {
                this.midlet.cachedData = null;
            }
            if (showConfirmation) {
                this.midlet.showAlert(this.midlet.createInfoAlert("Tallennetut tiedot", "Hakutulos korvattu"), this.returnScreen);
            }
        } catch (RecordStoreFullException e) {
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut. Puhelimen käytettävissä oleva tallennustila on lopussa"), this.returnScreen);
        } catch (Exception e) {
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut"), this.returnScreen);
        }
    }

    private void onSaved(DataMap response, boolean showConfirmation) {
        try {
            if (response != null) {
                this.resultData.put("identifier", response.get("identifier"));
            }
            // Type 6 is appended and the full vector rewritten. If the write fails because the
            // store is full, the catch below undoes the append and opens the replace form in full
            // mode.
            if (this.searchType == 6) {
                this.savedResults.addElement(this.resultData);
                this.midlet.writeRecordVector(12, this.savedResults);
            } else {
                this.midlet.cachedData = null;
            }
            if (showConfirmation) {
                // The confirmation alert is skipped on these platforms
                String property = System.getProperty("microedition.platform");
                // With no platform property the alert is skipped too, and the code falls through
                // to the plain screen switch.
                if (property != null && property.indexOf("3650") == -1 && property.indexOf("3660") == -1 && property.indexOf("7650") == -1) {
                    this.midlet.showAlert(this.midlet.createInfoAlert("Tallennetut tiedot", "Hakutulos tallennettu"), this.returnScreen);
                    return;
                }
            }
            // only without the alert, which leads to returnScreen: MicroEmulator queues setCurrent(screen)
            // and would show it over an alert shown after it
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
        } catch (RecordStoreFullException e) {
            // the entry that could not be stored is neither offered for replacing nor written later
            this.savedResults.removeElement(this.resultData);
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut. Puhelimen käytettävissä oleva tallennustila on lopussa"), this.returnScreen);
            // replaceExisting is true here, so the new form lists every saved result and the user
            // picks one to overwrite.
            Display.getDisplay(this.midlet).setCurrent(new SaveSearchForm(this.midlet, this.returnScreen, this.resultData, this.searchType, this.searchName, 0, true, this.savedResults).getScreen());
        } catch (Exception e) {
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
            this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", "Hakutuloksen tallentaminen ei onnistunut"), this.returnScreen);
        }
    }

    public void onSelect(DataMap response) {
        // A nosession reply hands control to ensureLoggedIn with this form as its callback,
        // leaving loading set and skipping the mode paths.
        if (response.get("nosession") != null) {
            this.midlet.ensureLoggedIn(null, this, false, true);
            return;
        }
        this.loading = false;
        try {
            switch (this.mode) {
                case modeSave:
                    onSaved(response, true);
                    break;
                case modeRename:
                    onRenamed(true);
                    break;
                case modeReplace:
                    onReplaced(response, true);
                    break;
            }
        } catch (OutOfMemoryError e) {
            this.midlet.showMemoryError(null);
        }
    }

    public void onStringSelect(String error) {
        String message = null;
        this.loading = false;
        // Save and replace share one message because both send a createresult request.
        switch (this.mode) {
            case modeSave:
            case modeReplace:
                message = "Tallennus palvelu.example www-palveluun epäonnistui";
                break;
            case modeRename:
                message = "Hakutuloksen uudelleennimeäminen palvelu.example www-palveluun epäonnistui";
                break;
        }
        this.midlet.showAlert(this.midlet.createErrorAlert("Virhe", message), getScreen());
        // Keep the result locally even though the server request failed
        switch (this.mode) {
            case modeSave:
                onSaved(null, false);
                return;
            case modeRename:
                onRenamed(false);
                return;
            case modeReplace:
                onReplaced(null, false);
                return;
            default:
                return;
        }
    }

    public void onCommand(Command command, Widget widget) {
        if (command == replaceCommand) {
            try {
                // Only the replace command is handled; getIndex(widget) supplies the vector index
                // attached to the chosen row.
                int index = getIndex(widget);
                if (this.savedResults != null) {
                    this.resultData.put("name", this.searchName);
                    this.resultData.put("type", new StringBuffer().append("").append(this.searchType).toString());
                    // Types 6 and 999 are replaced on the device straight away; other types send
                    // createresult first and overwrite once the reply comes back.
                    if (this.searchType == 6 || this.searchType == 999) {
                        this.editIndex = index;
                        onReplaced(null, true);
                    } else {
                        saveAt(index);
                    }
                }
            } catch (OutOfMemoryError e) {
                this.midlet.showMemoryError(null);
            }
        }
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        // Back from rename goes to the saved-results screen; back from save or replace goes to the
        // screen that opened the form.
        if (command == EltavioMidlet.backCommand) {
            if (this.mode == modeRename) {
                Display.getDisplay(this.midlet).setCurrent(new ServiceScreen(this.midlet, ServiceScreen.MODE_SAVED).getScreen());
                return;
            } else {
                Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
                return;
            }
        }
        if (command != saveCommand) {
            if (command == renameCommand) {
                try {
                    if (validateName()) {
                        this.resultData.put("name", this.searchName);
                        renameOnServer();
                        return;
                    }
                    return;
                } catch (OutOfMemoryError e) {
                    this.midlet.showMemoryError(null);
                    return;
                }
            }
            return;
        }
        try {
            if (validateName()) {
                // The limit and duplicate checks apply only to types 6 and 999. For example, with
                // maxSaved 10 and 10 saved results, the form switches to the full replace list
                // instead of saving.
                if (this.searchType == 6 || this.searchType == 999) {
                    int size = this.savedResults != null ? this.savedResults.size() : 0;
                    // Storage limit reached: ask which saved result to replace
                    if (this.maxSaved > -1 && size >= this.maxSaved) {
                        Display.getDisplay(this.midlet).setCurrent(new SaveSearchForm(this.midlet, this.returnScreen, this.resultData, this.searchType, this.searchName, 0, true, this.savedResults).getScreen());
                        return;
                    }
                    // An empty list is created and written so the record exists before the first
                    // save.
                    if (this.savedResults == null) {
                        this.savedResults = new Vector();
                        this.midlet.writeRecordVector(12, this.savedResults);
                    }
                    // A result with the same name already exists: ask whether to replace it
                    for (int i = 0; i < this.savedResults.size(); i++) {
                        if (((DataMap) this.savedResults.elementAt(i)).get("name").equals(this.searchName)) {
                            // Replace mode opens at the first match, but that form lists every
                            // result with this name, and the row the user chooses sets editIndex.
                            Display.getDisplay(this.midlet).setCurrent(new SaveSearchForm(this.midlet, this.returnScreen, this.resultData, this.searchType, this.searchName, i, false, this.savedResults).getScreen());
                            return;
                        }
                    }
                }
                this.resultData.put("name", this.searchName);
                this.resultData.put("type", new StringBuffer().append("").append(this.searchType).toString());
                // Types 6 and 999 are saved on the device with a confirmation; other types go to
                // the server and finish in onSelect.
                if (this.searchType == 6 || this.searchType == 999) {
                    onSaved(null, true);
                } else {
                    createOnServer();
                }
            }
        } catch (Exception e) {
            this.midlet.showStorageError(e);
        } catch (OutOfMemoryError e) {
            this.midlet.showMemoryError(null);
        }
    }

    public boolean validateName() {
        // The typed text replaces searchName even when rejected. A blank or whitespace-only name
        // fails, but an accepted name is kept untrimmed.
        this.searchName = this.nameField.getText();
        if (this.searchName != null && this.searchName.trim().length() != 0) {
            return true;
        }
        this.midlet.showAlert(this.midlet.createInfoAlert("Nimi", "Et ole syöttänyt nimeä."), getScreen());
        return false;
    }
}
