/*
 * ExchangeService subclass with a public method that sets a custom user agent.
 */
package com.vallavio.securemail.EWS;

import microsoft.exchange.webservices.data.core.ExchangeService;

public class SMExchangeService extends ExchangeService {
    public void useMyUserAgent(String uAgent) {
        super.setCustomUserAgent(uAgent);
    };
}
