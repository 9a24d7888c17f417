package com.pelvonor.chat.db.interfaces;

/**
 * Result of an asynchronous database write.
 */
public interface IOnDbSaveListener {

    /** The write was committed. */
    void saveSuccess();

    /** The write failed. */
    void savFail();
}
