/*
 * Callback with two methods: three-int messages, and id, header and string command messages.
 */
package com.norvevia.app.core;

public interface C2CEvent {
	void C2CMessage(int iLineNumber, int iMessageId, int iMessageValue);
	void C2CCmdMessage(int icall_id, String header, String iMessageValue);
}
