package com.mycompany.gobool.home;

import androidx.appcompat.app.AppCompatActivity;

/*
 * 新界面
 * */
public class Home extends AppCompatActivity {
}
