/*
 * Describes one stored backup by host, file path and SCN, and converts it to and from a flat
 * string map so it can be kept in the property store. Instances are ordered by the SCN number
 * alone, while equality needs host, path and SCN all to match. So two different backups with the
 * same SCN compare as 0 yet are not equal.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * BackupFileURI that wraps the backup host, location, and SCN
 */
public class BackupFileURI implements Serializable, Comparable<BackupFileURI>{

    /**
     * These are the keys of the map written by toMap and read by fromMap; renaming one stops URIs
     * already stored from being read back.
     */
    private static final String BACKUP_SCN = "BACKUP_SCN";
    private static final String BACKUP_HOSTNAME = "BACKUP_HOSTNAME";
    private static final String BACKUP_FILE_PATH = "BACKUP_FILE_PATH";

    private String _hostName;
    private final String _filePath;
    private EspressoSCN _scn;
    private static final long serialVersionUID = 7526471155622276143L;

    public BackupFileURI(String filePath) {
        this._filePath = filePath;
        this._hostName = "";
        // A new URI starts with an empty host and an SCN of (-1,-1) until the setters fill them
        // in.
        this._scn = new EspressoSCN(-1,-1);
    }

    public void setBackupHostName(String hostName) {
        this._hostName = hostName;
    }

    public void setBackupSCN(EspressoSCN scn) {
        this._scn = scn;
    }

    private void setBackupFilePath(String backupFilePath) {
    }
    public String getBackupHostName() {
        return this._hostName;
    }

    public String getBackupFilePath() {
        return this._filePath;
    }

    public EspressoSCN getBackupSCN() {
        return this._scn;
    }

    private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
        inputStream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.defaultWriteObject();
    }

    @Override
    public boolean equals(Object that) {
        if ( !(that instanceof BackupFileURI) ) {
            return false;
        }
        BackupFileURI uri = (BackupFileURI) that;
        return _hostName.equals(uri.getBackupHostName()) && _filePath.equals(uri.getBackupFilePath()) && _scn.equals(uri.getBackupSCN());
    }

    @Override
    public int compareTo(BackupFileURI that) {
        BackupFileURI uri = that;
        int result = 0;
        // A null argument sorts below this one.
        if (uri == null) {
            result = 1;
        } else {
            // The SCN difference is reduced to its sign; for example 120 - 80 = 40 gives 1, and 80
            // - 120 gives -1.
            long diff = this.getBackupSCN().getSCN() - uri.getBackupSCN().getSCN();
            result = (diff < 0)? -1 : ( (diff == 0) ? 0 : 1 );
        }
        return result;
    }

    @Override
    public String toString() {
        return "host: "+ _hostName + " scn: " + _scn.toString() + " path: " + _filePath;
    }

    /**
     * Reads the three keys written by toMap, rebuilding the SCN from its toString form with
     * EspressoSCN.parseSCN.
     */
    public static BackupFileURI fromMap(Map<String, String> uriMap) {
        assert uriMap != null : "URI Map cannot be null";
        BackupFileURI uri = new BackupFileURI(uriMap.get(BACKUP_FILE_PATH));
        uri.setBackupHostName(uriMap.get(BACKUP_HOSTNAME));
        EspressoSCN scn = EspressoSCN.parseSCN(uriMap.get(BACKUP_SCN));
        uri.setBackupSCN(scn);
        return uri;
    }

    /**
     * Builds a new map on each call, holding the path, the host and the SCN's toString form.
     */
    public static Map<String, String> toMap(BackupFileURI uri) {
        assert uri != null : "BackupFileURI cannot be null";
        Map<String, String> singleUriMap = new HashMap<String, String>();
        singleUriMap.put(BACKUP_FILE_PATH, uri.getBackupFilePath());
        singleUriMap.put(BACKUP_HOSTNAME, uri.getBackupHostName());
        singleUriMap.put(BACKUP_SCN, uri.getBackupSCN().toString());
        return singleUriMap;
    }

}
