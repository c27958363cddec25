package net.calromex.ipc.wel;

/**
 * One message as typed into a feedback form: recipient, Cc and Bcc addresses (comma separated),
 * subject and plain-text body. EmailHandler checks and sends it.
 */
public class Email {

	/**
	 * Values are stored as given, null included. Nothing here parses or checks the addresses.
	 */
	private String To;		// 收件人
	private String Cc;		// 抄送
	private String Bcc;		// 密送
	private String Subject;	// 主题
	private String Content;	// 正文

	public String getTo() {
		return To;
	}

	public void setTo(String to) {
		To = to;
	}

	public String getCc() {
		return Cc;
	}

	public void setCc(String cc) {
		Cc = cc;
	}

	public String getBcc() {
		return Bcc;
	}

	public void setBcc(String bcc) {
		Bcc = bcc;
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}
}
