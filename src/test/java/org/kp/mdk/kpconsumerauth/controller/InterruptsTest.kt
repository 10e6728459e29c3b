/*
 * Drives the sign-in interrupts that the test server attaches to certain users, answering each
 * screen as a user would and checking that sign-in then completes. Each test starts the controller
 * and server through SignInTestSupport and turns biometrics off so no terms screen appears.
 * awaitFragment then waits for each interrupt fragment in turn before its button is tapped.
 * Results are checked on the handler's session and, where an answer changes server data, on the
 * server's stored user.
 */
package org.kp.mdk.kpconsumerauth.controller

import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.awaitFragment
import org.kp.mdk.kpconsumerauth.controller.SignInTestSupport.drive
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.ui.AcceptTNCInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.ConfirmEmailInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.EmailMismatchInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.UpdateEmailInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.ReviewSecretQuestionsFragment
import org.kp.mdk.kpconsumerauth.ui.SecretQuestionsInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.StayInTouchInterruptFragment
import org.kp.mdk.kpconsumerauth.ui.TempPasswordInterruptFragment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InterruptsTest {

    @Test
    fun termsAndTemporaryPasswordInterruptsAreAnsweredThenSignInCompletes() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        // For this user the server asks for terms acceptance first, then a new password, in that
        // order.
        controller.authenticate(Credentials("newuser", "TempPass1"), LoginMode.MANUAL, handler)

        awaitFragment(AcceptTNCInterruptFragment::class.java)
            .requireView().findViewById<Button>(R.id.accept_tnc_accept_button).performClick()
        val tempPassword = awaitFragment(TempPasswordInterruptFragment::class.java).requireView()
        tempPassword.findViewById<EditText>(R.id.temp_password_new_password).setText("NewPass2")
        // The submitted password reaches the server's record, as the check on the user record
        // below shows.
        tempPassword.findViewById<Button>(R.id.temp_password_submit_button).performClick()
        drive { handler.session != null || handler.error != null }

        assertEquals("G1002", handler.session!!.user!!.guid)
        assertEquals("NewPass2", SignInTestSupport.server.user("newuser").get("password").asString)
        // Only the display event is checked; the library reports it before showing an interrupt.
        assertTrue(SignInTestSupport.events.contains("willDisplayInterrupt"))
    }

    @Test
    fun secretQuestionsAndStayInTouchInterruptsAreAnsweredThenSignInCompletes() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("questionsuser", "Passw0rd!"), LoginMode.MANUAL, handler)

        val questions = awaitFragment(SecretQuestionsInterruptFragment::class.java).requireView()
        val rows = questions.findViewById<ViewGroup>(R.id.secret_questions_container)
        // Question rows are filled in after the fragment resumes, so the test waits for all three
        // before answering them.
        drive { rows.childCount == 3 }
        for (i in 0 until rows.childCount) {
            rows.getChildAt(i).findViewById<Button>(R.id.secret_question_picker).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            rows.getChildAt(i).findViewById<EditText>(R.id.secret_question_answer_entry).setText("answer $i")
        }
        // The first row is switched to another question, answered, and switched back.
        val first = rows.getChildAt(0)
        // Item 0 and then item 1: the answer typed while question 0 was showing must not replace
        // the answer kept for question 1.
        for (item in listOf(0, 1)) {
            first.findViewById<Button>(R.id.secret_question_picker).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
            if (item == 0) first.findViewById<EditText>(R.id.secret_question_answer_entry).setText("other answer")
        }
        assertEquals("answer 0", first.findViewById<EditText>(R.id.secret_question_answer_entry).text.toString())
        // Next opens a review screen, and submitting from that screen sends the answers.
        questions.findViewById<Button>(R.id.secret_question_next_button).performClick()
        awaitFragment(ReviewSecretQuestionsFragment::class.java).requireView()
            .findViewById<Button>(R.id.submit_secret_questions_button).performClick()
        awaitFragment(StayInTouchInterruptFragment::class.java).requireView()
            .findViewById<Button>(R.id.confirm_email_button).performClick()
        drive { handler.session != null || handler.error != null }

        assertEquals("G1004", handler.session!!.user!!.guid)
        // Every interrupt was answered, so the server's interrupt list for this user is empty.
        assertEquals(0, SignInTestSupport.server.user("questionsuser").getAsJsonArray("interrupts").size())
    }

    @Test
    fun emailMismatchIsAnsweredWithAnUpdatedConfirmedAddress() {
        val controller = SignInTestSupport.initialize()
        SignInTestSupport.biometrics(false)
        val handler = SignInTestSupport.Handler()
        controller.authenticate(Credentials("mismatchuser", "Passw0rd!"), LoginMode.MANUAL, handler)

        // Choosing a new address leads to the update screen and then to a confirm screen.
        awaitFragment(EmailMismatchInterruptFragment::class.java).requireView()
            .findViewById<Button>(R.id.new_email_button).performClick()
        val update = awaitFragment(UpdateEmailInterruptFragment::class.java).requireView()
        update.findViewById<EditText>(R.id.update_email_edittext).setText("lou.new@example.com")
        update.findViewById<Button>(R.id.change_email_button).performClick()
        awaitFragment(ConfirmEmailInterruptFragment::class.java).requireView()
            .findViewById<Button>(R.id.confirm_email_button).performClick()
        drive { handler.session != null || handler.error != null }

        // The session carries the address typed on the update screen.
        assertEquals("lou.new@example.com", handler.session!!.user!!.email)
    }
}
