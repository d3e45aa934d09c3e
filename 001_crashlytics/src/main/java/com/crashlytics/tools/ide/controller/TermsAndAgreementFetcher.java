/*
 * Loads the list of terms of service and the user's agreements from the web API on two background
 * SwingWorkers, and lets callers look up an entry by terms key. fetch starts both workers, and
 * findTerms and findAgreement block on their results, so fetch must run before either lookup. A
 * load that fails or is interrupted is logged, and the lookup then returns absent.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.Agreement;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class TermsAndAgreementFetcher {

    /**
     * Most recent workers, null until fetch is first called.
     */
    private FetchTermsWorker _termsWorker;
    private FetchAgreementsWorker _agreementsWorker;

    public TermsAndAgreementFetcher(){
        _termsWorker = null;
        _agreementsWorker = null;
    }

    public void fetch(){
        startTermsWorker();
        startAgreementsWorker();
    }

    private void startTermsWorker() {
        // A new worker starts only when none exists or the previous one finished, so calling fetch
        // during a load reuses the running request instead of duplicating it.
        if(_termsWorker == null || _termsWorker.isDone()){
            _termsWorker = new FetchTermsWorker();
            _termsWorker.execute();
        }
    }

    private void startAgreementsWorker() {
        if(_agreementsWorker == null || _agreementsWorker.isDone()){
            _agreementsWorker = new FetchAgreementsWorker();
            _agreementsWorker.execute();
        }
    }

    public Optional<TermsOfService> findTerms(String termsKey) {
        Optional<List<TermsOfService>> terms = Optional.absent();

        try {
            // get blocks the calling thread until the worker completes. Exceptions thrown in
            // doInBackground arrive here as ExecutionException.
            terms = Optional.of(_termsWorker.get());
        } catch (InterruptedException e) {
            DeveloperTools.logW("Terms of service retrieval was interrupted.", e);
        } catch (ExecutionException e) {
            DeveloperTools.logW("Terms of service could not be retrieved.", e);
        }

        if(terms.isPresent()){
            for(TermsOfService termsOfService : terms.get()){
                // Returns the first entry whose key matches. A null termsKey matches nothing
                // because equals is called on the entry's key.
                if(termsOfService.key.equals(termsKey)){
                    return Optional.of(termsOfService);
                }
            }
        }

        return Optional.absent();
    }

    public Optional<Agreement> findAgreement(String termsKey) {
        Optional<List<Agreement>> agreements = waitForAgreements();
        if(agreements.isPresent()){
            for(Agreement agreement : agreements.get()){
                if(agreement.termsOfServiceKey.equals(termsKey)){
                    return Optional.of(agreement);
                }
            }
        }

        return Optional.absent();
    }

    private Optional<List<Agreement>> waitForAgreements() {
        Optional<List<Agreement>> agreements = Optional.absent();
        try {
            agreements = Optional.of(_agreementsWorker.get());
        } catch (InterruptedException e) {
            DeveloperTools.logW("Terms of service agreements retrieval was interrupted.", e);
        } catch (ExecutionException e) {
            DeveloperTools.logW("Terms of service agreements could not be retrieved.", e);
        }
        return agreements;
    }


    /**
     * Runs the agreements request off the calling thread. Its declared exceptions surface through
     * get as ExecutionException.
     */
    private class FetchAgreementsWorker extends SwingWorker<List<Agreement>, Void> {

        @Override
        protected List<Agreement> doInBackground() throws IOException, AuthenticationException {
            return DeveloperTools.getWebApi().getAgreements();
        }
    }

    private class FetchTermsWorker extends SwingWorker<List<TermsOfService>, Void> {

        @Override
        protected List<TermsOfService> doInBackground() throws IOException, AuthenticationException {
            return DeveloperTools.getWebApi().getTerms();
        }
    }

}
