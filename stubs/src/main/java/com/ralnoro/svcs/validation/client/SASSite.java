// Stand-in for the platform's licensed-site type, which can't be had here.
package com.ralnoro.svcs.validation.client;

import java.util.Date;

public interface SASSite
{
    Date getExpireDate();

    String getName();

    int getNumber();
}
