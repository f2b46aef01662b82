/*
 * Reuses the store query layout: the button builds a search URL from the typed word and loads it
 * into the WebView, which stays hidden until the first search.
 */
package com.SoldeLor.nl100.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.SoldeLor.nl100.R;
import com.SoldeLor.nl100.config.CommCache;

/**
 * Online dictionary: the word typed in is looked up with the search engine chosen for trouble
 * codes (query type 0 Google, else Baidu), shown in the page below.
 */
public class DictionaryNetActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_query);
        mTitle.tvTitle.setText(R.string.dictionary);
        final EditText etWord = findViewById(R.id.et_query);
        etWord.setHint(R.string.store_word_hint);
        final WebView webView = findViewById(R.id.web_query);
        // A plain WebViewClient keeps the pages and their links loading inside this WebView rather
        // than handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.btn_query).setOnClickListener(v -> {
            String word = etWord.getText().toString().trim();
            if (TextUtils.isEmpty(word)) {
                return;
            }
            // Uri.encode escapes spaces and reserved characters, so "brake pad" becomes
            // brake%20pad. The Google query gets a "define " prefix, while the Baidu query uses
            // the word alone.
            String url = CommCache.getQueryType(this) == 0
                    ? "https://www.google.com/search?q=" + Uri.encode("define " + word)
                    : "https://www.baidu.com/s?wd=" + Uri.encode(word);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        });
    }
}
