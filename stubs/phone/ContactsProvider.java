// Stands in for the phone's contacts provider (authority "com.android.contacts"): the phone numbers inserted into it.
package phone;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends TableProvider {
    public ContactsProvider() {
        super(Phone.DISPLAY_NAME, Phone.NUMBER);
    }
}
