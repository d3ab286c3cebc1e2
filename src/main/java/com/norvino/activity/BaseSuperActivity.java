package com.norvino.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 所有界面的基类
 */
public class BaseSuperActivity extends AppCompatActivity {
}
