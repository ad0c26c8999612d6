/*
 * Serves as the client end of HTTP synchronization. POST requests carry serialized DTO messages,
 * and each is handed to the subclass's sync method; the outcome goes back as a serialized
 * SynchronizationResultMessage. GET requests return either an empty 200 for a ping or an HTML
 * status page built from the counters. A static map keyed by message id makes sure concurrent
 * copies of the same message are synced by only one thread. The other threads wait on that
 * thread's SyncResultReference and report its outcome. POST handling stays at 503 until a
 * configurator reports ready.
 */
package com.melnenix.sync.client.servlet;

import com.melnenix.msgbus.XStreamMessageSerializer;
import com.melnenix.msgbus.filter.HttpServletResponseFilterFactory;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.msgbus.security.SignatureVerificationException;
import com.melnenix.msgbus.servlet.AbstractHttpMessageListener;
import com.melnenix.sync.client.config.ClientTokenGenerator;
import com.melnenix.sync.client.config.HttpSyncClientConfigurator;
import com.melnenix.sync.client.security.ServerSecurityManager;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.SynchronizationHandlingException;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.RemoteExceptionMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpSyncClientServlet<T> extends AbstractHttpMessageListener<DtoMessage<T>> {

	/**
	 * Static, so every instance of every subclass shares it. An id stays here from the first
	 * handle call until respond writes a SYNCED or FAILED result without an I/O error.
	 */
	private static final Map<String, SyncResultReference> CURRENTLY_PROCESSING_MESSAGES = new ConcurrentHashMap<String, SyncResultReference>();
	private static final String MAX_WAIT = "max-wait";
	private static final String SERIALIZER_CLASS_NAME = "serializer";
	/**
	 * Milliseconds, passed to Object.wait; the max-wait init parameter can override it.
	 */
	private long maxThreadWait = 30000;
	private List<HttpSyncClientConfigurator> configurators;
	/**
	 * Once isConfigured() sets this true it is never reset, so later calls skip the configurator
	 * loop.
	 */
	private volatile boolean isConfigured = false;
	private static final Logger LOG = LoggerFactory.getLogger(HttpSyncClientServlet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Fetched once when the class loads; doPost compares the X-DSF-CLIENT-TOKEN header against it.
	 */
	private static final String TOKEN = ClientTokenGenerator.getToken();
	
	private final AtomicLong dto_failed_ctr = new AtomicLong(0);
	private final AtomicLong dto_rejected_ctr = new AtomicLong(0);
	private final AtomicLong dto_synced_ctr = new AtomicLong(0);
	
	/**
	 * Bumped only when respond removes a map entry, while req_total_ctr counts the requests that
	 * passed validation.
	 */
	private final AtomicLong dto_total_ctr = new AtomicLong(0);
	private final AtomicLong req_total_ctr = new AtomicLong(0);
	
	/**
	 * Reset at the end of init, so the status page's uptime runs from initialisation.
	 */
	private long initTime = System.currentTimeMillis();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		// serializer is inherited; if setMessageSerializer ran before init, the init parameter is
		// ignored.
		if (serializer == null) {
			final String serializerClassName = config.getInitParameter(SERIALIZER_CLASS_NAME);
			if (serializerClassName != null) {
				try {
					// The named class must have a no-arg constructor. Any failure is wrapped in a
					// runtime exception and aborts init.
					Class<MessageSerializer> sClass = (Class<MessageSerializer>) Class.forName(serializerClassName);
					setSerializer(sClass.newInstance());
				} catch (Exception e) {
					throw new SynchronizationServiceRuntimeException("Could not create MessageSerializer of class " + 
							serializerClassName, e);
				}
				
			} else {
				LOG.warn(SERIALIZER_CLASS_NAME + " was not specified.  Will default to " + XStreamMessageSerializer.class.getSimpleName());
				setSerializer(new XStreamMessageSerializer());
			}
		}
		String maxWait = config.getInitParameter(MAX_WAIT);
		if (maxWait != null) {
			try {
				// A value that is not a number leaves the previous value (30000 unless changed) in
				// place.
				this.maxThreadWait = Long.parseLong(maxWait);
			} catch (NumberFormatException nfe) {
				LOG.warn("Could not parse '" + maxWait + "' as a valid value for " + 
						MAX_WAIT + ".  Will default to " + this.maxThreadWait);
			}
		}
		
		initTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns a comma-separated list of allowed HTTP methods.  Currently only
	 * GET and POST are allowed.
	 */
	protected String getAllowedMethods() {
		return "GET,POST";
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		req = this.getSecureRequest(req);
		// The writer is obtained before the ping check, so a ping gets status 200 with an empty
		// body.
		final PrintWriter out = resp.getWriter();
		
		final boolean isClientPing = req.getHeader("X-DSF-CLIENTPING") != null;
		
		if (isClientPing) {
			resp.setStatus(200);
			return;
		}
		
		out.print("<HTML><BODY>");
		out.print("<H1>Melnenix DataSync Framework</H1>");
		out.print("<H2>Synchronization Client Status Page</H2>");
		out.print("<H2>General</H2>");
		out.print("<B>Path:</B> " + req.getRequestURI() + "<BR>");
		out.print("<B>Serializer:</B> " + serializer.getClass().getCanonicalName() + "<BR>");
		out.print("<B>Response Compression:</B> " + this.compressResponses + "<BR>");
		out.print("<B>Compression Threshold:</B> " + this.compressionThreshold + "<BR>");
		out.print("<H3>DTO Stats:</H3>");
		out.print("<B>Synced:</B> " + dto_synced_ctr + "<BR>");
		out.print("<B>Failed:</B> " + dto_failed_ctr + "<BR>");
		out.print("<B>Rejected:</B> " + dto_rejected_ctr + "<BR>");
		out.print("<B>Total:</B> " + dto_total_ctr + "<BR>");
		out.print("<B>Total Messages:</B> " + req_total_ctr + "<BR><BR>");
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(this.initTime);
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzzz");
		
		out.print("<B>Started Time:</B> " + dateFormat.format(c.getTime()) + "<BR>");
		
		long currentTime = System.currentTimeMillis();
		c.setTimeInMillis(currentTime);
		
		out.print("<B>Current Time:</B> " + dateFormat.format(c.getTime()) + "<BR>");
		
		// Whole minutes of uptime, split into days, hours and minutes. Example: 90061000 ms gives
		// 1501 minutes, then days=1, hours=(1501-1440)/60=1, min=1501-1440-60=1.
		long totalMinutes = (currentTime - this.initTime) / (60 * 1000);
		int days = (int)(totalMinutes) / (60 * 24);
		int hours = (((int)totalMinutes - days * 24 * 60)) / 60;
		int min = ((int)totalMinutes - days * 24 * 60 - hours * 60);
		out.print("<B>Total uptime:</B> Days: " + days + " Hrs: " + 
				hours + " Min: " + min);
		
		out.print("</BODY></HTML>");
		
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	
		req = this.getSecureRequest(req);
		
		// Until some configurator reports ready, every POST is answered with 503 and no message is
		// processed.
		if (!isConfigured()) {
			try {
				resp.sendError(503);
			} catch (IOException e) {
				LOG.error("Error while sending service unavailable response to server.", e);
			}
			
		} else {

			// Sender validation checks three things in order: the token matches, a server id
			// header is present, and ServerSecurityManager recognizes that id. Only then does the
			// request reach processMessageRequest, with the server's key stored as the
			// SENDER_PUBLIC_KEY attribute.
			if (senderValidationEnabled) {
				final String clientToken = req.getHeader("X-DSF-CLIENT-TOKEN");
				// A missing header yields null, which never equals TOKEN, so it takes the
				// unrecognized-token branch.
				if (TOKEN.equals(clientToken)) {
					final String serverId = req.getHeader("X-DSF-SERVER-ID");
					if (serverId != null) {
						final boolean knownServer = ServerSecurityManager.isRecognizedServer(serverId);
						if (knownServer) {
							req.setAttribute("SENDER_PUBLIC_KEY", ServerSecurityManager.getKey(serverId));
							processMessageRequest(req, resp);
							// Counted after processing, and only for requests that passed
							// validation.
							req_total_ctr.incrementAndGet();
						} else {
							this.rejectSyncMessage(resp, "Client sender validation enabled, " +
									"and the server at [" + req.getRemoteAddr() + "] presented an unknown id [" + serverId + "].  " +
									"Synchronization request rejected.");							
						}
					} else {
						this.rejectSyncMessage(resp, "Client sender validation enabled, " +
								"but the server at [" + req.getRemoteAddr() + "] did not provide an id.  " +
								"Synchronization request rejected.");
					}
				
				} else {
					LOG.warn("Received unrecognized token [" + clientToken + "] from [" + 
							req.getRemoteAddr() + "].  Synchronization request rejected.");
					// WRONG_CLIENT with a null message id means respond writes the reply but
					// touches no counter or map entry.
					SyncResultReference syncReference = new SyncResultReference();
					syncReference.status = SyncStatus.WRONG_CLIENT;
					this.respond(resp, syncReference, null, "Unrecognized client token.");
				}
				
			} else {
				processMessageRequest(req, resp);
				req_total_ctr.incrementAndGet();
			}
		}
	}
	
	protected void handleSignatureVerificationFailure(HttpServletResponse resp, SignatureVerificationException e) {
		// Replies REJECTED with the verification exception attached, so the server receives it as
		// a RemoteExceptionMessage.
		rejectSyncMessage(resp, "Signature verification of message failed.", e);
	}
	
	@Override
	public final void handle(DtoMessage<T> msg, HttpServletResponse resp)
	throws SynchronizationHandlingException {
		
		if (!isConfigured()) {
			try {
				resp.sendError(503);
			} catch (IOException e) {
				LOG.error("Error while sending service unavailable response to server.", e);
			}
			return;
		}
		
		final String msgId = msg.getId();
		boolean willSync = false;
		SyncResultReference syncReference = null;
		// The lookup and the insert happen under one lock on the map. That makes exactly one
		// thread per message id the syncer; every later arrival with the same id waits instead.
		synchronized (CURRENTLY_PROCESSING_MESSAGES) {
			syncReference = CURRENTLY_PROCESSING_MESSAGES.get(msgId);
			if (syncReference == null) {
				syncReference = new SyncResultReference();
				syncReference.status = SyncStatus.PENDING;
				CURRENTLY_PROCESSING_MESSAGES.put(msgId, syncReference);
				willSync = true;
			} else {
				willSync = false;
			}
		}
		
		if (willSync) {
			
			// we're ready to synchronize a new message
			final T dto = msg.getDTO();
			final Class<?> dtoClass = dto.getClass();
			// Produces a per-type timing name such as "SynchronizationClient.sync -
			// com.example.Order" for a DTO of class com.example.Order.
			final String eventDurationName = new StringBuilder("SynchronizationClient.sync - ").append(dtoClass.getPackage().getName()).append(".").
				append(dtoClass.getSimpleName()).toString();
			EventDuration syncDuration = new EventDuration(eventDurationName);
			Throwable error = null;

			try {
				this.sync(dto);
				
			} catch (Throwable e) {
				// respond with exception
				LOG.error("Synchronization failed in " + this.getClass().getSimpleName(), e);
				// Every Throwable, Errors included, is caught here and reported to the server as
				// FAILED rather than propagated.
				error = e;
			} finally {
				
				// running and error are set together under the reference's monitor, so a waiter
				// that holds that monitor never sees one without the other.
				synchronized (syncReference) {
					
					syncReference.running = false;
					syncReference.error = error;
				}
				// The status is set before respond, because respond uses it to choose the counter
				// and to decide whether to drop the map entry and wake the waiters.
				if (error == null) {
					syncReference.status = SyncStatus.SYNCED;
					this.respond(resp, syncReference, msgId, "Synchronization task completed.");
					
				} else {
					syncReference.status = SyncStatus.FAILED;
					this.respond(resp, syncReference, msgId, "Synchronization failed.");
				}
				
				syncDuration.endEvent();
			}
		} else {
			
			// A duplicate of a message already being synced: this thread reports the other
			// thread's outcome and does not sync again.
			final EventDuration syncDuration = new EventDuration("SynchronizationClient.waitForSync");

			try {
				synchronized(syncReference) {
					
					// The wait is timed and happens once. After a timeout, interrupt or wake-up,
					// the state is read once more below.
					if (syncReference.running) {
						try {
							// wait for the result to be provided
							syncReference.wait(this.maxThreadWait);
						} catch (InterruptedException e) {
							if (LOG.isDebugEnabled()) {
								LOG.debug("Client servlet interrupted [" + this.getClass().getSimpleName() + "]", e);
							}
						}
					}

					// The status is still PENDING here, so respond writes a reply but removes
					// nothing and counts nothing.
					if (syncReference.running) {
						// it's still running...
						this.respond(resp, syncReference, msgId, "Synchronization task from message " +
								"with id=" + msg.getId() + " is still running.");
						
					} else {
						
						if (syncReference.error == null) {
							// it's finished and not failed
							this.respond(resp, syncReference, msgId, "Synchronization task completed.");
							
						} else {
							// it failed
							this.respond(resp, syncReference, msgId, "Processing of synchronization request failed " +
									"in a different thread with tid=" + syncReference.tid + ".");
						}
						
					}
				}	
			} finally {
				syncDuration.endEvent();
			}
		}
	}
	
	/**
	 * Responds to the server, informing it of the result of the synchronization operation.
	 */
	private void respond(final HttpServletResponse resp,
			final SyncResultReference syncReference, final String msgId, final String msgBody) { 
		
		SynchronizationResultMessage msg = new SynchronizationResultMessage();
		
		// Any recorded error is sent along with the result so the server can see the remote
		// exception.
		if (syncReference.error != null) {
			msg.setExceptionMessage(new RemoteExceptionMessage(syncReference.error));
		}
		msg.setMessageBody(msgBody);
		msg.setSyncStatusCode(syncReference.status);
		
		boolean error = false;
		OutputStream out = null;
		
		try {
			// Wraps the response stream so output is compressed according to the inherited flag
			// and threshold.
			HttpServletResponseFilterFactory output = new HttpServletResponseFilterFactory(resp);
			output.setCompressionThreshold(this.compressionThreshold);
			output.setDoCompress(this.compressResponses);
			out = output.getOutputStream();
			serializer.serialize(msg, out);
			out.flush();
		
		} catch (IOException e) {
			error = true;
			LOG.error("Error serializing response.", e);
		} finally {
			try {
				// Closed in finally. A close failure sets error just like a serialize failure, so
				// the map entry is kept.
				if (out != null) out.close();
			} catch (IOException e) {
				error = true;
				LOG.error("Error closing output stream.", e);
			}
		}
		
		boolean didFail = SyncStatus.FAILED.equals(syncReference.status);
		boolean didSync = SyncStatus.SYNCED.equals(syncReference.status);
		boolean didReject = SyncStatus.REJECTED.equals(syncReference.status);
		
		// Only responses that carry an id, or REJECTED ones, affect counters; a WRONG_CLIENT reply
		// with a null id is skipped. A rejection has a null id, so it bumps only the rejected
		// counter.
		if (msgId != null || didReject) {
			boolean removeSyncResultReference = !error && 
				(!syncReference.running) && (didSync || didFail);
			
			if (removeSyncResultReference) {
				// Removal and notifyAll happen under the reference's monitor. Waiters in handle
				// hold that same monitor while reading, so they wake only after the entry is gone.
				synchronized(syncReference) {
					CURRENTLY_PROCESSING_MESSAGES.remove(msgId);
					syncReference.notifyAll();
				}
				dto_total_ctr.incrementAndGet();
			}
			
			if (didSync) {
				dto_synced_ctr.incrementAndGet();
			} else if (didFail) {
				dto_failed_ctr.incrementAndGet();
			} else if (didReject) {
				dto_rejected_ctr.incrementAndGet();
			}
		}
	}
	
	/**
	 * Only the first throwable passed in is recorded; the reply always has a null id and REJECTED
	 * status.
	 */
	private void rejectSyncMessage(final HttpServletResponse resp, 
			final String msg, Throwable... throwable) {
		
		LOG.warn(msg);
		final SyncResultReference syncReference = new SyncResultReference();
		syncReference.status = SyncStatus.REJECTED;
		
		if (throwable != null && throwable.length > 0) {
			syncReference.error = throwable[0];
		}
		
		this.respond(resp, syncReference, null, "Synchronization request rejected.");
	}
	
	/**
	 * The implementation should synchronize the given data transfer object with
	 * the relevant application data store.
	 * 
	 * @param dto the dto to synchronize
	 * @throws Exception if the synchronization operation fails.
	 */
	protected abstract void sync(final T dto) throws Exception;
	
	/**
	 * Both setters lock the servlet and succeed only if no list is set yet; a second call of
	 * either throws. This one wraps a single configurator in a new list.
	 */
	public synchronized void setConfigurator(HttpSyncClientConfigurator configurator) {
		if (this.configurators == null) {
			List<HttpSyncClientConfigurator> configurators = new ArrayList<HttpSyncClientConfigurator>();
			configurators.add(configurator);
			this.configurators = configurators;
		} else {
			throw new IllegalStateException("Cannot set configurators more than once!");
		}
	}
	
	public synchronized void setConfigurators(List<HttpSyncClientConfigurator> configurators) {
		if (this.configurators == null) {
			this.configurators = configurators;
		} else {
			throw new IllegalStateException("Cannot set configurators more than once!");
		}
	}
	
	/**
	 * Returns true once any configurator reports itself configured, and caches that in the
	 * volatile flag. With no configurators set, it returns false.
	 */
	private boolean isConfigured() {
		if ((!isConfigured) && configurators != null) {
			synchronized(configurators) {
				for (HttpSyncClientConfigurator config : configurators) {
					// The assignment inside the condition is intended: it records each
					// configurator's answer and stops at the first true one.
					if (isConfigured = config.isConfigured()) {
						break;
					}
				}
			}
		}
		return isConfigured;
	}
	
	/**
	 * Sets the inherited field directly; when called before init, the serializer init parameter is
	 * not consulted.
	 */
	public void setMessageSerializer(MessageSerializer s) {
		this.serializer = s;
	}
	
	/**
	 * The shared record for one message id. Waiters use it as a monitor, it holds the syncing
	 * thread's status and error, and equals compares identity.
	 */
	private static class SyncResultReference {
		public volatile Throwable error = null;
		/**
		 * Starts true because the reference is created by the thread that is about to run sync.
		 */
		public volatile boolean running = true;
		public volatile SyncStatus status = null;
		public final long tid = Thread.currentThread().getId();
		
		@Override
		public boolean equals(Object other) {
			return this == other;
		}
	}

}
