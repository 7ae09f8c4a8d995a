package com.zalvotor.rest.client.util;

import java.util.Date;

/**
 * {@link TokenContainer} carries access token information inside OAuthRestClientUtil to make decisions about generating
 * new access token. By using this container we can identify expired tokens and renew the token.
 * 
 */
public class TokenContainer {

	private String accessToken;
	private String refreshToken;
	private Date expirationDate;

	/**
	 * @return Returns valid token or null. If token expired it will null out the accessToken. So we can re-generate
	 *         access token.
	 */
	public String getAccessToken() {
		// A null expiration date means the token never expires here. Once the current time reaches
		// the expiration date, the token is cleared rather than just hidden.
		if (accessToken != null && expirationDate != null) {
			if (!new Date().before(expirationDate)) {
				// This token is expired. Null out access token to regenerate it.
				accessToken = null;
			}
		}
		return accessToken;
	}

	public void setAccessToken(String token, Date expirationDate) {
		this.accessToken = token;
		this.expirationDate = expirationDate;
	}

	/**
	 * @return Returns refresh token from a token response.
	 */
	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
