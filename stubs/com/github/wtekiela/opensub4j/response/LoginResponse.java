// Stand-in for opensub4j's LoginResponse: callers only hold it (the client keeps the token itself).
package com.github.wtekiela.opensub4j.response;

public class LoginResponse {
}
