package org.sydavia.utils.log4j;
