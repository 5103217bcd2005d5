package DrasaVio;

/**
 * The contacts service a ContactFeedQuery runs against.
 */
class ContactService {
}
