/*
 * Runs signing on a background thread fed by a blocking queue. Callers hand events to submitEvent,
 * and once activate has started the thread, it takes the events and handles them one at a time in
 * queue order. A SelectKeyStoreEvent stores a key entity and password in fields that later
 * SignEvents read, so a key store must be selected before anything is signed. Each SignEvent
 * builds a JwsSignerContext, calls the JwsSigner and posts the outcome to the event's callback on
 * the JavaFX application thread. The key fields are written and read only on the signing thread.
 */
package kz.galrilor.business.api.ncalayer.service;

import java.security.interfaces.RSAPublicKey;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import javafx.application.Platform;

import kz.galrilor.business.api.ncalayer.concurrent.event.Event;
import kz.galrilor.business.api.ncalayer.concurrent.event.SelectKeyStoreEvent;
import kz.galrilor.business.api.ncalayer.concurrent.event.SignEvent;
import kz.galrilor.business.api.ncalayer.crypto.JwsSigner;
import kz.galrilor.business.api.ncalayer.exception.SigningException;
import kz.galrilor.business.api.ncalayer.model.JwsSignerContext;
import kz.galrilor.business.api.ncalayer.model.SigningResult;
import kz.gov.quaberex.provider.utils.model.SigningEntity;

public class JwsSigningService implements SigningService
{
    private final JwsSigner jwsSigner;
    private final BlockingQueue<Event> signingQueue;
    private SigningEntity signingEntity;
    private char[] password;
    private Optional<RSAPublicKey> encryptRsaPublicKey = Optional.empty();

    @Override
    public void submitEvent(Event event)
    {
        // offer does not block the caller; on a full bounded queue it returns false without adding
        // the event.
        signingQueue.offer(event);
    }

    @Override
    public void activate()
    {
        // Each call starts another thread on the same queue; the loop runs until that thread's
        // interrupt flag is set.
        var signingThread = new Thread(() ->
        {
            while (!Thread.currentThread().isInterrupted())
            {
                try
                {
                    Event event = signingQueue.take();
                    handleEvent(event);
                }
                catch (InterruptedException e)
                {
                    // take clears the interrupt flag when it throws, so restoring it here lets the
                    // while condition see it and the thread exits.
                    Thread.currentThread().interrupt();
                }
            }
        }, "SigningThread");
        signingThread.start();
    }

    private void handleEvent(Event event)
    {
        if (event instanceof SelectKeyStoreEvent)
        {
            selectKeyStore((SelectKeyStoreEvent) event);
        }
        else if (event instanceof SignEvent)
        {
            processSigning((SignEvent) event);
        }
        else
        {
            // Nothing in the loop catches this, so it propagates out of run and ends the signing
            // thread.
            throw new IllegalArgumentException("Unknown event type: " + event.getClass().getName());
        }
    }

    private void selectKeyStore(SelectKeyStoreEvent event)
    {
        // Replaces any earlier selection; every later SignEvent uses this entity until another
        // SelectKeyStoreEvent arrives.
        this.signingEntity = event.getSigningEntity();
        this.password = event.getPassword();
    }

    private void processSigning(SignEvent event)
    {
        String content = event.getContent();
        String contentType = event.getContentType();
        SigningResult signature;
        try
        {
            // A SignEvent handled before any SelectKeyStoreEvent has no signingEntity here and
            // fails with NullPointerException, which is reported like a signing error.
            var jwsSignerContext = JwsSignerContext.builder()
                    .privateKey(this.signingEntity.getKey())
                    .certificateChain(this.signingEntity.getCertificateChain())
                    .content(content)
                    .contentType(contentType)
                    .spanId(event.getSpanId())
                    .signatureOperation(event.getSignatureOperation())
                    .encryptRsaPublicKey(this.encryptRsaPublicKey)
                    .build();
            signature = this.jwsSigner.sign(jwsSignerContext);
        }
        catch (SigningException | RuntimeException e)
        {
            // Reported to the callback on the FX thread; the signing thread goes on with the next
            // event.
            Platform.runLater(() -> event.getCallback().onSigningFailure(e));
            return;
        }

        // Platform.runLater needs the JavaFX platform to be running already, which
        // FxManager.ensureFxPlatformRunning arranges; the event's item index is passed along with
        // the result.
        Platform.runLater(() -> event.getCallback()
                .onSigningSuccess(event.getSignableItemIndex(), signature));
    }

    public JwsSigningService(JwsSigner jwsSigner, BlockingQueue<Event> signingQueue)
    {
        this.jwsSigner = jwsSigner;
        this.signingQueue = signingQueue;
    }
}
