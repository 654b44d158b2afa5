package com.evsatix.ppapp.Model.Repository;

import android.content.Context;

import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.Connection.DataBase;

public class UserRepository extends BaseRepository<User> {

    public UserRepository(Context context) {
        super(context, User.class);
    }

    public UserRepository(DataBase dataBase) {
        super(dataBase, User.class);
    }

    @Override
    protected String getTable() {
        return "user";
    }

    public User findOne(){
        return super.findOneBy(null,null);

    }

}
