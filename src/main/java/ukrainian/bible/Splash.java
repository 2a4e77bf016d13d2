package ukrainian.bible;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    BibleDatabase dataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Analytics.getInstance(this).startSession();
        ((Bible)getApplication()).applyTheme(1);

        // The database is initialised before the delay. After 700 ms MainActivity opens with Ref
        // "Splash", and the splash finishes so Back does not return to it.
        dataLoader = new BibleDatabase(this);
        dataLoader.init();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent nextScreenIntent = new Intent(Splash.this, MainActivity.class);
                nextScreenIntent.putExtra("Ref", "Splash");
                startActivity(nextScreenIntent);
                finish();
            }
        }, 700);
    }

}
