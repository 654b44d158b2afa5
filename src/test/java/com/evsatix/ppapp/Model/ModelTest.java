/*
 * Checks the local user and action repositories against Robolectric's application context. A saved
 * user is expected to read back with the exact validation code set on it, and saving it again
 * after a round trip through a Parcel is expected to leave one row. A saved action is expected to
 * read back by action and campaign id with its campaign name, content and type, and to count as
 * both remaining and latest available.
 */
package com.evsatix.ppapp.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.evsatix.ppapp.Model.Entity.Action;
import com.evsatix.ppapp.Model.Entity.User;
import com.evsatix.ppapp.Model.Repository.ActionRepository;
import com.evsatix.ppapp.Model.Repository.UserRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void theValidationCodeIsKeptWithTheUserAndNotTakenFromThePhone() {
        UserRepository repository = new UserRepository(RuntimeEnvironment.getApplication());
        User user = new User();
        user.setPhone("600000000");
        user.setValidationCode("7b1e");
        assertTrue(repository.save(user));
        // findOne is expected to return the code that was set on the entity, character for
        // character.
        assertEquals("7b1e", repository.findOne().getValidationCode());

        // A user handed on through a Parcel is still the stored row.
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // Rewinding is needed because writeToParcel leaves the position at the end, and
        // createFromParcel would otherwise read past the written data.
        parcel.setDataPosition(0);
        assertTrue(repository.save(User.CREATOR.createFromParcel(parcel)));
        // A count of one means the parceled copy replaced the existing row instead of adding a
        // second one.
        assertEquals(1, repository.findAll().size());
    }

    @Test
    public void actionIsStoredAndReadBack() {
        ActionRepository repository = new ActionRepository(RuntimeEnvironment.getApplication());
        Action action = new Action();
        action.setActionId("a1");
        action.setCampaignId("c1");
        action.setCampaignName("Campaña");
        action.setType(Action.Type.HASHTAG);
        action.getData().setContent("#hashtag");
        // The expiry is 3,600,000 ms (one hour) after now, so the action is still unexpired when
        // getRemainingActions and getLatestAvailableAction run below.
        action.setExpirationDate(new Date(System.currentTimeMillis() + 3600000));
        action.setReceivedAt(System.currentTimeMillis());
        assertTrue(repository.save(action));

        Action read = repository.getActionByIdAndCampaign("a1", "c1");
        assertEquals("Campaña", read.getCampaignName());
        assertEquals("#hashtag", read.getData().getContent());
        assertEquals(Action.Type.HASHTAG, read.getType());
        assertEquals(1, repository.getRemainingActions().size());
        assertEquals(read.getActionId(), repository.getLatestAvailableAction().getActionId());
    }
}
