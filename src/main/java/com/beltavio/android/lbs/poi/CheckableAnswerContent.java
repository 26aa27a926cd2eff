/*
 * Wraps an answer as displayable content with a saved check state and an optional free-text reply.
 * The state is stored as the name of a single file in the answer's directory, beside the answer
 * text file, and is cached in checkedState. getCheckedState loads it once, applyCheckedState
 * writes it, and the public setters and the toggle all go through applyCheckedState. Without a
 * storage object nothing is saved and the state is always UNCHECKABLE.
 */
package com.beltavio.android.lbs.poi;

import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerFileFunction;

import java.io.File;

public class CheckableAnswerContent extends FileTextContent {

    public final Answer answer;

    private final boolean checkable;

    /**
     * Cached state; null until getCheckedState first loads it from disk.
     */
    private ObjectOfInterest.CheckedState checkedState = null;
    /**
     * Cached reply text; null means there is no reply or it has not been read yet.
     */
    private String answerText = null;
    private final QuestionContent storage;


    public CheckableAnswerContent(Answer answer, boolean checkable, QuestionContent storage) {
        this.storage = storage;
        this.answer = answer;
        this.text = answer.getContent();
        this.beforeTextFiles = answer.getFiles().getFilesOfType(AnswerFileFunction.IMAGE_BEFORE_TEXT);
        this.afterTextFiles = answer.getFiles().getFilesOfType(AnswerFileFunction.IMAGE_AFTER_TEXT);
        this.checkable = checkable;
        // The state must be loaded before the text, because getAnswerText reads the file only when
        // the state is not UNKNOWN.
        checkedState = getCheckedState();
        answerText = getAnswerText();
    }

    public String getAnswerText() {
        // A null result from storage is not cached, so later calls read the file again.
        if (answerText == null && storage != null && (checkedState != ObjectOfInterest.CheckedState.UNKNOWN)) {
            answerText = storage.readAnswerText(answer);
        }
        return answerText;
    }

    public void setAnswerText(String text) {
        // Blank input clears the reply and resets the state to UNKNOWN. Otherwise the state
        // becomes CHECKED and the trimmed text is kept, e.g. "  yes " is stored as "yes".
        if (text == null || text.trim().isEmpty()) {
            this.answerText = null;
            setChecked(null);
        } else {
            setChecked(true);
            answerText = text.trim();
        }
        // The file is written in both cases, with null when the reply was cleared.
        if (storage != null) {
            File answerTextFile = storage.getAnswerTextFile(answer);
            storage.writeAnswerText(answerText, answerTextFile);
        }
    }

    public void setChecked(Boolean isChecked) {
        // true maps to CHECKED, false to UNCHECKED and null to UNKNOWN.
        ObjectOfInterest.CheckedState newState =
            ((isChecked != null && isChecked == true) ? ObjectOfInterest.CheckedState.CHECKED :
             (isChecked != null && isChecked == false) ? ObjectOfInterest.CheckedState.UNCHECKED :
             /* null */                                  ObjectOfInterest.CheckedState.UNKNOWN);
        applyCheckedState(newState);
        // Only the cached text is dropped here; the answer text file is left as it is.
        if (isChecked == null) {
            answerText = null;
        }
    }

    public Boolean getChecked() {
        // UNKNOWN maps to null; UNCHECKABLE maps to false, the same as UNCHECKED.
        return checkedState == ObjectOfInterest.CheckedState.UNKNOWN ? null : checkedState == ObjectOfInterest.CheckedState.CHECKED;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public ObjectOfInterest.CheckedState toggleChecked() {
        // Any state other than CHECKED, including UNKNOWN, becomes CHECKED.
        if (getCheckedState() == ObjectOfInterest.CheckedState.CHECKED) {
            checkedState = applyCheckedState(ObjectOfInterest.CheckedState.UNCHECKED);
        } else {
            checkedState = applyCheckedState(ObjectOfInterest.CheckedState.CHECKED);
        }
        return checkedState;
    }

    /**
     * Returns the state of this content. It is stored as the name of a file in the answer
     * directory, next to the answer text file, named after the state's ordinal,
     * e.g. UNCHECKED = 0, CHECKED = 1, etc.
     *
     * @return the state
     */
    public ObjectOfInterest.CheckedState getCheckedState() {
        if (checkedState == null) {
            if (storage != null) {
                String answerTextFile = storage.getAnswerTextFile(answer).getAbsolutePath();
                File answerDir = storage.getAnswerDir(answer);
                answerDir.mkdirs();
                ObjectOfInterest.CheckedState checkState = null;
                if (answerDir != null && answerDir.isDirectory()) {
                    File[] checkStateFile = answerDir.listFiles();
                    String checkStateResult = null;
                    // The first entry other than the answer text file gives the state; e.g. a name
                    // of 1 is parsed and passed to fromOrdinal(1).
                    for (File fileOrDir : checkStateFile) {
                        // Skip the answer text file.
                        if (!answerTextFile.equals(fileOrDir.getAbsolutePath())) {
                            if (checkStateResult == null) {
                                checkStateResult = fileOrDir.getName();
                            } else {
                                // Only one state file is kept; extra ones are deleted.
                                fileOrDir.delete();
                            }
                        }
                    }    
                    // A name that fails to parse is logged and leaves checkState null, so the
                    // state falls back to UNKNOWN.
                    if (checkStateResult != null) {
                        try {
                            checkState = ObjectOfInterest.CheckedState.fromOrdinal(Integer.parseInt(checkStateResult));
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
                // Applying the loaded state also renames the state file to the state's string form
                // and removes extra entries, so the directory is tidied on the first read.
                applyCheckedState(
                    checkState == null
                    ? ObjectOfInterest.CheckedState.UNKNOWN
                    : checkState);
            } else {
                checkedState = ObjectOfInterest.CheckedState.UNCHECKABLE;
            }
        }
        return checkedState;
    }

    private ObjectOfInterest.CheckedState applyCheckedState(ObjectOfInterest.CheckedState newState) {
        if (storage != null) {
            // The cache is updated before the directory is touched, so the returned value matches
            // the request whatever the file operations do.
            checkedState = newState;
            String answerTextFile = storage.getAnswerTextFile(answer).getAbsolutePath();
            File answerDir = storage.getAnswerDir(answer);
            answerDir.mkdirs();
            if (answerDir != null && answerDir.isDirectory()) {
                File[] checkStateFile = answerDir.listFiles();
                boolean checkStateHandled = false;
                if (checkStateFile.length > 0) {
                    for (File fileOrDir : checkStateFile) {
                        // Skip the answer text file.
                        if (!answerTextFile.equals(fileOrDir.getAbsolutePath())) {
                            if (checkStateHandled == false) {
                                // The existing state file is renamed rather than recreated, so its
                                // content is kept.
                                fileOrDir.renameTo(new File(answerDir, checkedState.toString()));
                                checkStateHandled = true;
                            } else {
                                // Only one state file is kept; extra ones are deleted.
                                fileOrDir.delete();
                            }
                        }
                    }
                } else {
                    // An empty directory gets a new state file whose content describes all states;
                    // only the file's name carries the state.
                    storage.writeAnswerText(ObjectOfInterest.CheckedState.describeAll(), new File(answerDir, checkedState.toString()));
                }
            }
        } else {
            checkedState = ObjectOfInterest.CheckedState.UNCHECKABLE;
        }
        return checkedState;
    }

}
