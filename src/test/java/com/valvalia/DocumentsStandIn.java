package com.valvalia;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Documents provider standing in, in tests, for the device's storage that the folder picker offers:
 * document "primary:PATH" is the file PATH under a folder.
 */
public class DocumentsStandIn extends DocumentsProvider {

    static final String AUTHORITY = "com.android.externalstorage.documents";

    private static File storage;

    static void install(File folder) {
        storage = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DocumentsStandIn.class).create(info);
    }

    private static File file(String documentId) {
        return new File(storage, documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        File f = new File(file(parentId), name);
        try {
            if (!f.getParentFile().isDirectory() || !f.createNewFile()) throw new FileNotFoundException(f.getPath());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return parentId + "/" + name;
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
