// Stands in for the phone's contacts store and its contact screens, which a desktop lacks: the
// contacts live in contacts.txt in the data folder (one a line: id, name, phones, e-mails, tab
// separated, lists comma separated), pictures are optional files contacts/<id>.png there, and
// the add, open and choose screens are small Swing dialogs.
package com.lanretec.stubs.phone;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.impl.FactoryLogger;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class StubPhonebook implements Phonebook {

    private static class Contact {
        String id;
        String name;
        List<String> phones = new ArrayList<>();
        List<String> emails = new ArrayList<>();

        List<String> values(int type) {
            return type == FIELD_EMAIL ? emails : phones;
        }

        public String toString() {
            return name;
        }
    }

    private List<Contact> contacts;
    private File loadedFrom;
    private final Map<String, String> pictures = new HashMap<>();

    public boolean isPhoneNumber(String s) {
        return s != null && s.replaceAll("[ ()./-]", "").matches("\\+?[0-9*#]+");
    }

    /** Equal digits, or the same last 7 digits when both have at least 7 (as with and without a country code). */
    public boolean comparePhones(String a, String b) {
        String da = a.replaceAll("[^0-9]", "");
        String db = b.replaceAll("[^0-9]", "");
        if (da.length() >= 7 && db.length() >= 7) {
            return da.endsWith(db.substring(db.length() - 7));
        }
        return da.length() > 0 && da.equals(db);
    }

    public String getDisplayName(String contactId) {
        Contact c = find(contactId);
        return c == null ? null : c.name;
    }

    public Vector<Field> getPhones(String contactId) {
        Contact c = find(contactId);
        return c == null ? null : fields(FIELD_PHONE, c.phones);
    }

    public Vector<Field> getEmails(String contactId) {
        Contact c = find(contactId);
        return fields(FIELD_EMAIL, c == null ? List.of() : c.emails);
    }

    public String getPicture(String contactId, String phone) {
        if (!pictures.containsKey(contactId)) {
            File f = new File(StubDevice.dataDir(), "contacts" + File.separator + contactId + ".png");
            pictures.put(contactId, find(contactId) != null && f.isFile() ? "contact://" + f.getAbsolutePath() : null);
        }
        return pictures.get(contactId);
    }

    public void cleanPictureCache() {
        pictures.clear();
    }

    public int getAbilities() {
        return ABILITY_ADD | ABILITY_OPEN;
    }

    public void addContactDialog(Field f, ContactListener l) {
        JTextField name = new JTextField(16);
        JTextField value = new JTextField(f.value, 16);
        StubDevice.dialog("New contact", new Object[] {"Name", name, f.type == FIELD_EMAIL ? "E-mail" : "Phone", value},
                JOptionPane.OK_CANCEL_OPTION, ok -> {
            if (ok) {
                Contact c = new Contact();
                c.id = String.valueOf(load().stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
                c.name = name.getText().trim().isEmpty() ? value.getText().trim() : name.getText().trim();
                c.values(f.type).add(value.getText().trim());
                contacts.add(c);
                save();
                l.onContactResult(c.id, 0, null);
            } else {
                l.onContactResult(null, 1, null);
            }
        });
    }

    public void addToExistingContact(Field f, ContactListener l) {
        JList<Contact> list = new JList<>(load().toArray(new Contact[0]));
        StubDevice.dialog("Add " + f.value + " to", new Object[] {list}, JOptionPane.OK_CANCEL_OPTION, ok -> {
            Contact c = list.getSelectedValue();
            if (ok && c != null) {
                if (!c.values(f.type).contains(f.value)) {
                    c.values(f.type).add(f.value);
                    save();
                }
                l.onContactResult(c.id, 0, null);
            } else {
                l.onContactResult(null, 1, null);
            }
        });
    }

    public boolean openContact(String contactId, ContactListener l) {
        Contact c = find(contactId);
        if (c == null) {
            return false;
        }
        JTextField name = new JTextField(c.name, 16);
        JTextField phones = new JTextField(String.join(",", c.phones), 16);
        JTextField emails = new JTextField(String.join(",", c.emails), 16);
        StubDevice.dialog("Contact", new Object[] {"Name", name, "Phones", phones, "E-mails", emails},
                JOptionPane.OK_CANCEL_OPTION, ok -> {
            if (ok) {
                c.name = name.getText().trim();
                c.phones = split(phones.getText());
                c.emails = split(emails.getText());
                save();
            }
            l.onContactResult(contactId, ok ? 0 : 1, null);
        });
        return true;
    }

    public void chooseContact(int fieldType, ContactListener l) {
        List<String[]> choices = new ArrayList<>();
        for (Contact c : load()) {
            for (String v : c.values(fieldType)) {
                choices.add(new String[] {c.id, v, c.name + ": " + v});
            }
        }
        JList<String> list = new JList<>(choices.stream().map(x -> x[2]).toArray(String[]::new));
        StubDevice.dialog("Choose contact", new Object[] {list}, JOptionPane.OK_CANCEL_OPTION, ok -> {
            int i = list.getSelectedIndex();
            if (ok && i >= 0) {
                l.onContactResult(choices.get(i)[0], 0, choices.get(i)[1]);
            } else {
                l.onContactResult(null, 1, null);
            }
        });
    }

    private Contact find(String contactId) {
        for (Contact c : load()) {
            if (c.id.equals(contactId)) {
                return c;
            }
        }
        return null;
    }

    private static Vector<Field> fields(int type, List<String> values) {
        Vector<Field> v = new Vector<>();
        for (String s : values) {
            v.addElement(new Field(type, s));
        }
        return v;
    }

    private static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        for (String v : s == null ? new String[0] : s.split(",")) {
            if (!v.trim().isEmpty()) {
                list.add(v.trim());
            }
        }
        return list;
    }

    private File file() {
        return new File(StubDevice.dataDir(), "contacts.txt");
    }

    private List<Contact> load() {
        // loaded again when the data folder changed
        if (contacts == null || !file().equals(loadedFrom)) {
            contacts = new ArrayList<>();
            loadedFrom = file();
            try {
                if (file().isFile()) {
                    for (String line : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
                        String[] p = Arrays.copyOf(line.split("\t", -1), 4);
                        Contact c = new Contact();
                        c.id = p[0];
                        c.name = p[1];
                        c.phones = split(p[2]);
                        c.emails = split(p[3]);
                        contacts.add(c);
                    }
                }
            } catch (IOException e) {
                FactoryLogger.getLogger().write(1, "PHONE", e);
            }
        }
        return contacts;
    }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Contact c : contacts) {
            sb.append(c.id).append('\t').append(c.name).append('\t').append(String.join(",", c.phones))
                    .append('\t').append(String.join(",", c.emails)).append('\n');
        }
        try {
            Files.write(file().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FactoryLogger.getLogger().write(1, "PHONE", e);
        }
    }
}
