/*
 * Reads every contact that has a phone number from the system contacts provider and hands their
 * display names to the native engine through VireJNI.setContactData. It reaches the content
 * resolver through a reflective call on the stored context. Results go into a static list that all
 * instances share and that each load clears before filling. Multi-word names are reshaped so that
 * the first word sits on its own line. Photos are not loaded.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;

import com.gartalin.engine.VireJNI;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ContactsLoader {

   /**
    * Static, so every ContactsLoader fills and clears the same list; it is created lazily on the
    * first load that gets a cursor.
    */
   private static ArrayList<ContactsLoader.Contact> contacts;
   private Context context;

   public ContactsLoader(Context context) {
      this.context = context;
   }

   /**
    * sortOrder is not read here; the query passes null for every selection and sort argument, so
    * rows come back in the provider's default order.
    */
   public void loadContacts(int sortOrder) throws Throwable {
      Cursor c;
      ContentResolver cr;
      try {
         // The class named by decodeName must declare a public no-argument getContentResolver, and
         // the stored context must be an instance of it, or invoke fails.
         String contextClass = decodeName();
         Class cls = Class.forName(contextClass);
         Class[] parameterTypes = new Class[0];
         Method getContentResolver = cls.getMethod("getContentResolver", parameterTypes);
         Object[] args = new Object[0];
         Object receiver = context;
         cr = (ContentResolver)getContentResolver.invoke(receiver, args);
      } catch (Throwable e) {
         // Reflection wraps an exception thrown inside the target in InvocationTargetException;
         // getCause passes the real exception on to the caller.
         throw e.getCause();
      }
      // A null cursor ends the load early and leaves both the list and the engine's contact data
      // unchanged.
      c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

      if(c == null) {
         return;
      } else {
         if(contacts == null) {
            contacts = new ArrayList();
         }

         // Cleared on every load, so contacts removed since the last call disappear and nothing is
         // added twice.
         contacts.clear();
         try {
            if(c.getCount() > 0) {

               while(c.moveToNext()) {
                  String contact_id = c.getString(c.getColumnIndex("_id"));
                  String contact_name = c.getString(c.getColumnIndex("display_name"));
                  int has_phone_number
                     = Integer.parseInt(c.getString(c.getColumnIndex("has_phone_number")));
                  if(has_phone_number > 0) {
                     ContactsLoader.Contact contact = new ContactsLoader.Contact();
                     if (contact_name != null && contact_name.length() > 0) {

                        // For example, "Ann Marie Lee" becomes "Ann\nMarie Lee ": the first word
                        // is followed by a newline and every later word by a space, including the
                        // last one.
                        if(contact_name.split(" ").length > 1) {
                           String joined = "";
                           String[] parts = contact_name.split(" ");
                           int partCount = parts.length;

                           for(int index = 0; index < partCount; ++index) {
                              String part = parts[index];
                              StringBuilder builder = (new StringBuilder(String.valueOf(joined))).append(part);
                              if(index == 0) {
                                 builder = builder.append("\n");
                              } else {
                                 builder = builder.append(" ");
                              }

                              joined = builder.toString();
                           }

                           contact.name = joined;
                        } else {
                           contact.name = contact_name;
                        }
                     } else {
                        // Missing or empty display names are shown as "No name".
                        contact.name = "No name";
                     }

                     contact.id = contact_id;
                     // Photos are never fetched here; every Contact keeps a null photo.
                     contact.photo = null;
                     contacts.add(contact);
                  }
               }
            }
         } finally {
            // Closed also when a row fails; the early return above has nothing to close.
            c.close();
         }
         if(contacts != null) {
            int count = contacts.size();
            // The array has room for twice the contact count, but only the first count slots
            // receive names; the rest stay null when passed to the engine.
            String[] names = new String[count << 1];

            for(int i = 0; i < count; ++i) {
               names[i] = contacts.get(i).name;
            }

            // count tells the native side how many leading entries of names hold names.
            VireJNI.setContactData(count, names);
         }

      }
   }

   private static final byte[] encodedKey
      = new byte[]{40, -82, 48, -83, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4};

   // Decodes the name of the class that getContentResolver is looked up on.
   private static String decodeName() {
      byte[] key = encodedKey;
      byte[] out = new byte[23];
      // Starts the first output byte at 97 and forms each following byte by subtracting a key
      // entry plus 8 from the previous one, reading the key from index 4 onward.
      int v = 0 + 97;
      byte ls = 3;
      int pos = 0;

      if (key == null)
         v = out.length - 97 - 8;

      while (true) {
         out[pos] = (byte) v;
         if (++pos == out.length)
            break;
         v -= key[++ls] + 8;

      }

      return new String(out, 0);
   }

   /**
    * One contact row: the provider _id, the reshaped display name, and a photo that the loader
    * leaves null.
    */
   final class Contact {
      Drawable photo;
      String id;
      private ContactsLoader outer = ContactsLoader.this;
      String name = "";
   }
}
