/*
 * Stores the User row in the user table and keeps its validation code separately in the private
 * app_settings preferences. save writes the code to preferences before writing the row, and
 * findOne puts it back on the loaded user. With the DataBase constructor no preferences exist, so
 * the code is neither written nor restored.
 */
package com.evsatix.ppapp.Model.Repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.Connection.DataBase;

public class UserRepository extends BaseRepository<User> {

    private static final String VALIDATION_CODE = "validationCode";
    // Holds the user's validation code; null when built on a bare DataBase.
    private SharedPreferences settings;

    public UserRepository(Context context) {
        super(context, User.class);
        settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public UserRepository(DataBase dataBase) {
        super(dataBase, User.class);
    }

    @Override
    protected String getTable() {
        return "user";
    }

    @Override
    public boolean save(User user) {
        if (settings != null && user.getValidationCode() != null) {
            // commit writes synchronously; a null code leaves any previously stored code in place.
            settings.edit().putString(VALIDATION_CODE, user.getValidationCode()).commit();
        }
        return super.save(user);
    }

    public User findOne(){
        // No filter with limit 1: whichever row SQLite returns first is treated as the user.
        User user = super.findOneBy(null,null);
        if (user != null && settings != null) {
            user.setValidationCode(settings.getString(VALIDATION_CODE, null));
        }
        return user;

    }

}
