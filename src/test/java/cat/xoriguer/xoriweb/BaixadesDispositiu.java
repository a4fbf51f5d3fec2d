package cat.xoriguer.xoriweb;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Substitut del MediaStore del dispositiu (la part de l'amfitrió, que Robolectric no té): cada
 * entrada de Baixades és un fitxer de la carpeta de descàrregues. S'hi registra amb
 * Robolectric.setupContentProvider(BaixadesDispositiu.class, MediaStore.AUTHORITY).
 */
public class BaixadesDispositiu extends ContentProvider {

    final Map<Uri, File> fitxers = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        File carpeta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        carpeta.mkdirs();
        Uri nova = ContentUris.withAppendedId(uri, fitxers.size() + 1);
        fitxers.put(nova, new File(carpeta, valors.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
        return nova;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fitxers.get(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] args) {
        return fitxers.containsKey(uri) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] args) {
        File f = fitxers.remove(uri);
        return f != null && f.delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] columnes, String seleccio, String[] args, String ordre) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
