/*
 * Lists the phone's contacts, name and number. Without READ_CONTACTS the list is empty, so the
 * permission is asked for and the list reloaded once granted.
 */
package com.gallerex.tar_one;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.tar_one.model.Contacto;

import java.util.List;

public class contactsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        load();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            load();
    }

    private void load() {
        final List<Contacto> contactos = Contacto.getSelfContactList(this);
        ListView list = findViewById(R.id.list_contacts);
        list.setEmptyView(findViewById(R.id.txt_contacts_empty));
        list.setAdapter(new ArrayAdapter<Contacto>(this, android.R.layout.simple_list_item_2, android.R.id.text1, contactos) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(contactos.get(position).getNombre());
                ((TextView) row.findViewById(android.R.id.text2)).setText(contactos.get(position).getNumero());
                return row;
            }
        });
    }
}
