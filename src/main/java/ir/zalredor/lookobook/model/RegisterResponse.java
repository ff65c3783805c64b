/*
 * Declares an empty type with no fields or methods.
 */
package ir.zalredor.lookobook.model;

public class RegisterResponse {
}
