/*
 * Sends a plain-text message over an authenticated mail transport after checking its fields. send
 * checks To, Cc and Bcc with isEmail and getAllAddress and requires non-empty content. It then
 * builds a MimeMessage in a session whose PopupAuthenticator supplies the user and password
 * fields. Each check or mail failure maps to an EMAILHANDLER_ERROR value instead of an exception.
 * The public host, user and password fields are read during send, so they can be set beforehand.
 */
package net.calromex.ipc.wel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailHandler {

	/**
	 * Also forms the session property names: "smtp" gives mail.smtp.host and mail.smtp.auth. It
	 * selects the transport too.
	 */
	public String transfer_protocol_name = "smtp";
	public String service_provider_host = "smtp.163.com";
	public String user = "feedback@mail.example";
	public String password = "PASSWORD_PLACEHOLDER";
	

	public void setTransferProtocolName(String transfer_protocol_name) {
		this.transfer_protocol_name = transfer_protocol_name;
	}

	/**
	 * 
	 * @param line
	 * 匹配电子邮件地址从一行数据
	 */
	private boolean isEmail(String line) {
		boolean ret = true;
		// The whole line, less surrounding spaces, must be one address.
		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");// 复杂匹配
		Matcher m = p.matcher(line.trim());
		ret = m.matches();
		return ret;
	}

	/**
	 * 发送邮件
	 * 
	 * @param email
	 */
	public EMAILHANDLER_ERROR send(Email email) {

		EMAILHANDLER_ERROR ret = EMAILHANDLER_ERROR.ok;// 初始值为 ok

		// 检查必填项是否填写
		String To = email.getTo();
		String To_name = null;
		if (To == null || To.equals("")) {
			return EMAILHANDLER_ERROR.To_Address_Error; // 必须有收件人地址
		} else {
			if (isEmail(To) && To != null) {
				// To_name is the text before the at sign and becomes the personal name of the To
				// address.
				int index = To.indexOf('@');
				To_name = To.substring(0, index);
			} else {
				return EMAILHANDLER_ERROR.To_Address_Error; // 收件人地址错误
			}
		}

		Address[] CcsAddress = null;
		String Ccs = email.getCc();
		// Cc and Bcc must be non-null, and an empty string means none. Otherwise every
		// comma-separated entry must pass isEmail, or send returns before any message is built.
		if (!Ccs.equals("")) {
			CcsAddress = getAllAddress(Ccs);
			for (int i = 0; i < CcsAddress.length; i++) {
				boolean valid = isEmail(CcsAddress[i].toString());
				if (!valid)
					return EMAILHANDLER_ERROR.Cc_Address_Error;
			}
		}

		Address[] BccsAddress = null;
		String Bcc = email.getBcc();
		if (!Bcc.equals("")) {
			BccsAddress = getAllAddress(Bcc);
			for (int i = 0; i < BccsAddress.length; i++) {
				boolean valid = isEmail(BccsAddress[i].toString());
				if (!valid)
					return EMAILHANDLER_ERROR.Bcc_Address_Error;
			}
		}

		String content = email.getContent();
		// Content is checked last, so an address error is reported first when both are wrong.
		if (content.equals("")){
			return EMAILHANDLER_ERROR.Content_Null_Error; // 邮件内容为空
		}
		else {
			// 1.连接邮件服务器的参数配置到Properties中
			Properties properties = new Properties();
			properties.put("mail." + transfer_protocol_name + ".host",
					service_provider_host);
			properties.put("mail." + transfer_protocol_name + ".auth", "true");
			// 2.根据配置创建会话对象, 用于和邮件服务器交互
			PopupAuthenticator auth = new PopupAuthenticator();

			// With auth set to true, the session asks this authenticator for the user and
			// password.
			Session session = Session.getInstance(properties, auth);

			// 3.创建一封邮件
			MimeMessage message = new MimeMessage(session);
			try {
				// Any build error, including an unsupported encoding for a personal name, returns
				// failure.
				Address addressFrom = new InternetAddress(user, "feedback");
				Address addressTo = new InternetAddress(email.getTo(), To_name);
				message.setContent(email.getContent(), "text/plain");// 也可以设置html内容
				message.setSubject(email.getSubject());
				message.setFrom(addressFrom);
				message.addRecipient(Message.RecipientType.TO, addressTo);

				if (CcsAddress == null)
					message.addRecipients(Message.RecipientType.CC, "");
				else
					message.addRecipients(Message.RecipientType.CC, CcsAddress);

				if (BccsAddress == null)
					message.addRecipients(Message.RecipientType.BCC, "");
				else
					message.addRecipients(Message.RecipientType.BCC, BccsAddress);

				message.saveChanges();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return EMAILHANDLER_ERROR.failure;
			} catch (MessagingException e) {
				e.printStackTrace();
				return EMAILHANDLER_ERROR.failure;
			}

			// Connect and send errors both print a stack trace and return failure.
			try {
				// 4.根据Session获取邮件传输对象
				Transport transport = session.getTransport(transfer_protocol_name);
				// 5.使用邮箱账号和密码连接邮件服务器
				transport.connect(service_provider_host, user, password);
				// 6.发送邮件,发到所有的收件地址
				Transport.send(message);
				// 7.关闭
				transport.close();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				return EMAILHANDLER_ERROR.failure;
			} catch (MessagingException e) {
				e.printStackTrace();
				return EMAILHANDLER_ERROR.failure;
			}
		}
		return ret;
	}

	// 得到邮件地址列表
	public Address[] getAllAddress(String str) {
		
		// Splits on every comma without trimming. "a,b" adds "a" at i=1 and moves start_index to
		// 2, then adds "b" after the loop because 2 < 3. "a,,b" yields an empty middle entry, and
		// a trailing comma adds nothing since start_index then equals the length. If building an
		// InternetAddress fails, the loop stops and later slots stay null.
		int start_index = 0;
		int end_index = 0;
		char[] ch = str.toCharArray();
		List<String> address_list = new ArrayList<String>();
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] == ',') {
				end_index = i;
				String tmpStr = str.substring(start_index, end_index);
				start_index = end_index + 1;
				address_list.add(tmpStr);
			}
		}
		if (start_index < ch.length)
			address_list.add(str.substring(start_index, ch.length));
		Address[] address = new Address[address_list.size()];
		try {
			for (int i = 0; i < address.length; i++)
				address[i] = new InternetAddress(address_list.get(i), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Result codes of send: ok only after the message is sent, the address and content codes from
	 * the checks, and failure from any mail exception.
	 */
	enum EMAILHANDLER_ERROR {
		ok, To_Address_Error, Cc_Address_Error, Bcc_Address_Error, Content_Null_Error, failure
	};

	// 创建验证类
	class PopupAuthenticator extends Authenticator {
		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			// Hands the current user and password fields to the session when it asks for
			// credentials.
			return new PasswordAuthentication(user, password);
		}
	}

}
