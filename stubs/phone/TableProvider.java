// Shared part of the stand-ins for the phone's contacts and media store: rows come in through insert() and are queried.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TableProvider extends ContentProvider {
    // A selection is "column op ?" terms joined by "and".
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|=|>|<)\\s*\\?\\s*");

    private final String[] columns;
    private final List<ContentValues> rows = new ArrayList<>();

    protected TableProvider(String... columns) {
        this.columns = columns;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Gives null for every uri; the real contacts provider and media store return the MIME type of
     * the rows a uri names.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /**
     * Deletes nothing and returns 0; the real providers remove the matching rows and return how
     * many they removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Changes no row and returns 0; the real providers update the matching rows and return their
     * count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // The row that a uri names by its trailing id (ids are 1-based), or -1 for the whole table.
    private static int row(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Integer.parseInt(last) - 1 : -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        int id = row(uri);
        for (int i = 0; i < rows.size(); i++) {
            if ((id < 0 || id == i) && matches(rows.get(i), selection, selectionArgs)) {
                found.add(rows.get(i));
            }
        }
        if (sortOrder != null) {
            // Sorts on the first named column only, with an optional desc; the real providers pass
            // the whole clause to SQLite as its ORDER BY.
            final String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> byColumn = new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues a, ContentValues b) {
                    return TableProvider.compare(a.get(order[0]), b.get(order[0]));
                }
            };
            Collections.sort(found, order.length > 1 && order[1].equalsIgnoreCase("desc")
                    ? Collections.reverseOrder(byColumn) : byColumn);
        }
        String[] names = projection != null ? projection : columns;
        MatrixCursor cursor = new MatrixCursor(names);
        for (ContentValues row : found) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean matches(ContentValues row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        String[] terms = selection.split("(?i)\\band\\b");
        for (int i = 0; i < terms.length; i++) {
            Matcher m = TERM.matcher(terms[i]);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            Object value = row.get(m.group(1));
            if (value == null) {
                return false;
            }
            int c = compare(value, args[i]);
            String op = m.group(2);
            boolean holds = op.equals("=") ? c == 0 : op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0
                    : op.equals(">") ? c > 0 : c < 0;
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    // Numbers compare by value, everything else as text.
    private static int compare(Object a, Object b) {
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), Double.parseDouble(String.valueOf(b)));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
