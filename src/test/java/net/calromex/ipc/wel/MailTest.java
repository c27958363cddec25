package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 17 and 18: the instructions tab opens both feedback forms, which check their fields and send
 * the mail by SMTP to GreenMail, standing in for the server EmailHandler names (the test run's hosts
 * file points that name at 127.0.0.1).
 */
public class MailTest extends AppTestBase {
	/**
	 * Created anew for each test in startSmtp.
	 */
	private GreenMail smtp;

	@Before
	public void startSmtp() {
		EmailHandler handler = new EmailHandler();
		smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The account uses the same user and password as EmailHandler, so the app's SMTP login is
		// accepted.
		smtp.setUser(handler.user, handler.user, handler.password);
		smtp.start();
	}

	@After
	public void stopSmtp() {
		// Stopping after each test frees port 25 for the next test's server.
		smtp.stop();
	}

	/**
	 * Whatever the instructions group shows after the click is taken as the form.
	 */
	private Activity openForm(int button) {
		MainActivity activity = launch();
		activity.findViewById(R.id.instructionBtn).performClick();
		idle();
		tab("instructionTab").getCurrentActivity().findViewById(button).performClick();
		idle();
		return tab("instructionTab").getCurrentActivity();
	}

	/**
	 * The latest toast may come from an earlier send if this click raises none, so each check
	 * expects a distinct text.
	 */
	private static String send(Activity form, String to, String cc, String bcc, String subject, String content) {
		type(form, R.id.to, to);
		type(form, R.id.Cc, cc);
		type(form, R.id.Bcc, bcc);
		type(form, R.id.subject, subject);
		type(form, R.id.content, content);
		form.findViewById(R.id.send).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cameraDetailFormChecksFieldsSendsAndCancels() throws Exception {
		Activity form = openForm(R.id.title_left_btn);
		assertTrue(form instanceof IpCameraDetail);

		// The checks run in this order: an empty or malformed To, a Cc list with one bad entry
		// among valid ones, a bad Bcc, then empty content.
		assertEquals("To_Address_Error", send(form, "", "", "", "s", "text"));
		assertEquals("To_Address_Error", send(form, "nobody", "", "", "s", "text"));
		assertEquals("Cc_Address_Error", send(form, "a@b.com", "c@d.com,bad", "", "s", "text"));
		assertEquals("Bcc_Address_Error", send(form, "a@b.com", "", "worse", "s", "text"));
		assertEquals("Content_Null_Error", send(form, "a@b.com", "", "", "s", ""));
		// None of the rejected sends reached the server.
		assertEquals(0, smtp.getReceivedMessages().length);

		assertEquals("ok", send(form, "support@vendor.example", "copy@vendor.example", "hidden@vendor.example",
				"Camera detail", "Model X, firmware 1.2"));
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals("one delivery each for To, Cc and Bcc", 3, received.length);
		assertEquals("Camera detail", received[0].getSubject());
		assertEquals("Model X, firmware 1.2", GreenMailUtil.getBody(received[0]));
		// The To address is shown with its local part "support" as the display name.
		assertEquals("support <support@vendor.example>", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("copy@vendor.example", received[0].getRecipients(Message.RecipientType.CC)[0].toString());

		// Cancel returns the instructions group to its Instruction screen.
		form.findViewById(R.id.cancel).performClick();
		idle();
		assertTrue(tab("instructionTab").getCurrentActivity() instanceof Instruction);
	}

	@Test
	public void bugFeedbackFormSendsAndCancels() throws Exception {
		Activity form = openForm(R.id.title_right_btn);
		assertTrue(form instanceof BugFeedback);

		assertEquals("ok", send(form, "bugs@vendor.example", "", "", "Crash", "It stops on rotate"));
		MimeMessage[] received = smtp.getReceivedMessages();
		// One recipient gives one delivery.
		assertEquals(1, received.length);
		assertEquals("Crash", received[0].getSubject());
		assertEquals("It stops on rotate", GreenMailUtil.getBody(received[0]));

		form.findViewById(R.id.cancel).performClick();
		idle();
		assertTrue(tab("instructionTab").getCurrentActivity() instanceof Instruction);
	}
}
