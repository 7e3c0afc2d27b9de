/*
 * Drives an exchange with an agent over an AgentChannel. run() opens the channel if needed and
 * calls fire(). It then loops: it checks for interruption and stops once getWorkerState() reports
 * ERROR or SUCCESS; otherwise it blocks on the next non-log message and hands it to the subclass's
 * acceptMessage. The protected helpers turn a missing or unexpected CommandResponse into an
 * AgentWorkerException, each with its own message key.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public abstract class BasicAgentWorker extends BaseWorker implements IAgentWorker
{
	@I18NMessage("Waiting for response from agent")
	public static final String WAITING_FOR_RESPONSE_FROM_AGENT = "Messages.Main.waiting-for-response-from-agent";

	@I18NMessage("Waiting for agent to accept request")
	public static final String WAITING_FOR_AGENT_TO_ACCEPT_REQUEST = "Messages.Main.waiting-for-agent-to-accept-request";

	@I18NMessage("Protocol error, expected command response from agent")
	public static final String PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE = "Errors.Main.protocol-error-expected-command-response";

	@I18NMessage("Request was rejected by the agent it is busy with another operation")
	public static final String COMMAND_RESPONSE_BUSY_ERROR = "Errors.Main.command-response-busy-error";

	@I18NMessage("Request was not recognized by the agent")
	public static final String COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR = "Errors.Main.command-response-refused-unknown-error";

	@I18NMessage("Agent returned request finished unexpectedly")
	public static final String COMMAND_RESPONSE_FINISHED_ERROR = "Errors.Main.command-response-finished-error";

	@I18NMessage("Agent returned request OK unexpectedly")
	public static final String COMMAND_RESPONSE_OK_ERROR = "Errors.Main.command-response-ok-error";

	@I18NMessage("Agent reported error during requested operation")
	public static final String AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL = "Errors.Main.agent-reported-request-not-successful";

	@I18NMessage("Protocol error, unrecognized message from agent")
	public static final String PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE = "Errors.Main.protocol-error-unrecognized-message-from-agent";

	@I18NMessage("Could not read from socket: {0}")
	public static final String COULD_NOT_READ_FROM_SOCKET_CHANNEL = "Errors.Main.could-not-read-from-socket-channel";
	
	protected AgentChannel _channel;

	/**
	 * With no task context, the BaseWorker status, context-data and alert helpers do nothing.
	 */
	protected BasicAgentWorker(AgentChannel channel)
	{
		this(null, channel);
	}
	
	protected BasicAgentWorker(TaskExecutionContext ctx, AgentChannel channel)
	{
		super(ctx);
		this._channel = channel;
	}

	protected AgentChannel getChannel() {
		return _channel;
	}
	

	@Override
	public abstract void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException, InterruptedException;
	
	
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		// The state is checked before every read, so if the state is already ERROR or SUCCESS
		// after fire(), nothing is read. Log frames are consumed inside the channel's read, so
		// acceptMessage sees only other messages. An IOException is wrapped together with its
		// localized text. InterruptedException passes through from checkInterrupt or the read.
		_channel.openIfClosed();
		
		fire();
		while (true) {
			checkInterrupt();

			WorkerState state;
			state = getWorkerState();

			if (state == WorkerState.ERROR || state == WorkerState.SUCCESS) {
				break;
			}
			else
			try {
				acceptMessage(_channel.read());
			} catch (IOException ex) {
				throw new AgentWorkerException(ex,
						COULD_NOT_READ_FROM_SOCKET_CHANNEL,
						ex.getLocalizedMessage());
			}
		}
	}
	
	protected void exceptionIfMsgHasNoCommandResponse(MasterProto.MasterMessage msg)
		throws AgentWorkerException {

		if (!msg.hasCommandResponse()) {
			throw new AgentWorkerException(PROTOCOL_ERROR_EXPECTED_COMMAND_RESPONSE);
		}
	}
	
	protected void handleUnExpectedCommandResponse(MasterProto.MasterMessage msg)
		 throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(msg);
		handleUnExpectedCommandResponse(msg.getCommandResponse().getResponse());
	}
	
	/**
	 * Each listed response has its own error key. Callers use this only when the response differs
	 * from what they wanted, so even REQUEST_OK raises here.
	 */
	protected void handleUnExpectedCommandResponse(CommonProto.CommandResponse.eResponse response)
		throws AgentWorkerException {
		switch (response) {
		case REFUSED_BUSY:
			throw new AgentWorkerException(COMMAND_RESPONSE_BUSY_ERROR);
		case REFUSED_UNKNOWN:
			throw new AgentWorkerException(COMMAND_RESPONSE_REFUSED_UNKNOWN_ERROR);
		case REQUEST_ERROR:
			throw new AgentWorkerException(AGENT_REPORTED_REQUEST_NOT_SUCCESSFUL);
		case REQUEST_FINISHED:
			throw new AgentWorkerException(COMMAND_RESPONSE_FINISHED_ERROR);
		case REQUEST_OK:
			throw new AgentWorkerException(COMMAND_RESPONSE_OK_ERROR);
		}
	}
	
	/**
	 * For example, with intended REQUEST_OK, a REFUSED_BUSY reply throws the busy error, and a
	 * REQUEST_OK reply is returned. A missing command response throws the protocol error first.
	 */
	protected CommonProto.CommandResponse.eResponse exceptionIfNotExpectedCommandResponse(MasterProto.MasterMessage msg, CommonProto.CommandResponse.eResponse intendedResponse)
		throws AgentWorkerException {
		exceptionIfMsgHasNoCommandResponse(msg);
		CommonProto.CommandResponse.eResponse response = msg.getCommandResponse().getResponse();
		if (response != intendedResponse)
			handleUnExpectedCommandResponse(response);
		return response;
	}
	
	/**
	 * Throws every time it is called; it lets acceptMessage reject a message type it does not
	 * handle.
	 */
	protected void unrecognizedMessageException()
		throws AgentWorkerException {
		throw new AgentWorkerException(PROTOCOL_ERROR_UNRECOGNIZED_MESSAGE);
	}
}
