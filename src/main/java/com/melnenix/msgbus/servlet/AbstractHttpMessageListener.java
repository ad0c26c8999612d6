/*
 * init reads the settings from the servlet config. service then rejects methods outside the
 * subclass's list before HttpServlet dispatches to the doXxx methods. processMessageRequest
 * buffers the whole body so the same bytes serve the signature check and deserialization, using
 * the serializer that setSerializer must have set. A bad signature is answered by the subclass; a
 * message that cannot be read or handled gets a 400.
 */
package com.melnenix.msgbus.servlet;

import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.msgbus.security.SignatureVerificationException;
import com.melnenix.sync.common.SynchronizationHandlingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of servlets that receive serialized messages by HTTP.  It reads the init parameters
 * compress-responses, compression-threshold and sender-validation, allows only the methods that
 * {@link #getAllowedMethods()} lists, checks the signature of a message whose sender's public key the request
 * carries as its SENDER_PUBLIC_KEY attribute, and hands each message to {@link #handle}.
 *
 * @param <M> the class of the messages handled.
 */
public abstract class AbstractHttpMessageListener<M> extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(AbstractHttpMessageListener.class);
    private static final String COMPRESS_RESPONSES = "compress-responses";
    private static final String COMPRESSION_THRESHOLD = "compression-threshold";
    private static final String SENDER_VALIDATION = "sender-validation";

    protected MessageSerializer serializer;
    protected boolean compressResponses = false;
    protected int compressionThreshold = 1024;
    protected boolean senderValidationEnabled = false;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Boolean.parseBoolean gives false for a missing parameter or any value other than "true"
        // in any case. Both options are therefore off unless set.
        compressResponses = Boolean.parseBoolean(config.getInitParameter(COMPRESS_RESPONSES));
        senderValidationEnabled = Boolean.parseBoolean(config.getInitParameter(SENDER_VALIDATION));
        String threshold = config.getInitParameter(COMPRESSION_THRESHOLD);
        if (threshold != null) {
            try {
                // A value like "2048" replaces the default. "2k" fails to parse and is only
                // logged, which keeps 1024.
                compressionThreshold = Integer.parseInt(threshold);
            } catch (NumberFormatException nfe) {
                LOG.warn("Could not parse '" + threshold + "' as a valid value for " +
                        COMPRESSION_THRESHOLD + ".  Will default to " + compressionThreshold);
            }
        }
    }

    public void setSerializer(MessageSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Returns a comma-separated list of the HTTP methods this servlet allows.
     */
    protected abstract String getAllowedMethods();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The list is split on commas without trimming. With "GET, POST" the second entry is "
        // POST", so a POST request gets 405, and methods must be listed without spaces.
        if (!Arrays.asList(getAllowedMethods().split(",")).contains(req.getMethod())) {
            resp.setHeader("Allow", getAllowedMethods());
            resp.sendError(405);
            return;
        }
        super.service(req, resp);
    }

    /**
     * Returns the request that the servlet works on.
     */
    protected HttpServletRequest getSecureRequest(HttpServletRequest req) {
        return req;
    }

    /**
     * Reads the message from the request's body, checks its signature when the request carries the sender's
     * public key, and hands it to {@link #handle}.
     */
    protected void processMessageRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        byte[] body;
        try (InputStream in = req.getInputStream()) {
            // The body is read into memory once because the signature covers the raw bytes and the
            // serializer then reads those same bytes.
            body = in.readAllBytes();
        }

        PublicKey senderKey = (PublicKey) req.getAttribute("SENDER_PUBLIC_KEY");
        // When no key is attached to the request, the message is deserialized without any
        // signature check.
        if (senderKey != null) {
            try {
                verifySignature(body, req.getHeader("X-DSF-SIGNATURE"), senderKey);
            } catch (SignatureVerificationException e) {
                // The subclass writes the failure response, and the message is neither
                // deserialized nor handled.
                handleSignatureVerificationFailure(resp, e);
                return;
            }
        }

        try {
            @SuppressWarnings("unchecked")
            M msg = (M) serializer.deserialize(new ByteArrayInputStream(body));
            handle(msg, resp);
        } catch (Exception e) {
            LOG.error("Could not handle the message from [" + req.getRemoteAddr() + "].", e);
            // sendError on a committed response throws IllegalStateException, so the 400 goes out
            // only if handle has not yet committed one.
            if (!resp.isCommitted()) {
                resp.sendError(400);
            }
        }
    }

    private void verifySignature(byte[] body, String signature, PublicKey key) throws SignatureVerificationException {

        if (signature == null) {
            throw new SignatureVerificationException("The message is not signed.");
        }
        try {
            // An RSA key gives "SHA256withRSA". A key algorithm with no such signature name makes
            // getInstance throw, which ends as a verification failure.
            Signature verifier = Signature.getInstance("SHA256with" + key.getAlgorithm());
            verifier.initVerify(key);
            verifier.update(body);
            // The header carries the signature in standard Base64. Malformed Base64 throws
            // IllegalArgumentException, which is caught like a security error.
            if (verifier.verify(Base64.getDecoder().decode(signature))) {
                return;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SignatureVerificationException("The message's signature could not be checked.", e);
        }
        throw new SignatureVerificationException("The message's signature does not match its sender's key.");
    }

    /**
     * Any exception from handle, checked or unchecked, is caught in processMessageRequest and
     * answered with 400 if the response is uncommitted.
     */
    public abstract void handle(M msg, HttpServletResponse resp) throws SynchronizationHandlingException;

    protected abstract void handleSignatureVerificationFailure(HttpServletResponse resp,
            SignatureVerificationException e);
}
