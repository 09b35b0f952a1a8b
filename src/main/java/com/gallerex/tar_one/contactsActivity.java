package com.gallerex.tar_one;

import android.support.v7.app.AppCompatActivity;

public class contactsActivity extends AppCompatActivity {
}
