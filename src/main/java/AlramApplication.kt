/*
 * Loads Properties from Config, passes them to one CmdbAlarm execution, and logs before and after
 * that run.
 */
import cmdb.CmdbAlarm

import java.util.Properties

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import provider.Config

class AlramApplication {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    private lateinit var props :Properties
    private val config = Config()

    fun run(){
        this.logger.info("CMDB Alram Module Start")
        // props must be assigned here before it is read, because a lateinit property throws if
        // read first.
        props = this.config.getConfig()
        CmdbAlarm(this.props).execute()
        this.logger.info("CMDB Alram Module End")
    }
}
